#!/bin/sh
# Stand-in for the rooted phone: sets this Debian machine (as root) up as the device that the
# app's shell commands expect. Safe to run again; it only adds what is missing.
#   usage: sh stubs/device/setup.sh [<pkg>[:system] ...]
# It (a) installs Debian's busybox, sqlite3, zipalign, aapt and android-framework-res if missing;
# (b) lays out the device folders and the small system files the misc backup names;
# (c) makes the Play Store's local database
#     /data/data/com.android.vending/databases/localappstate.db (table appstate, see below);
# (d) copies stubs/device/pm and busybox to /usr/local/bin/ (on the PATH that su and sh give);
# (e) builds tiny real APKs with aapt for the sample packages (default: com.example.notes and
#     com.example.clock as user apps, com.example.sysui as a system app; the store itself,
#     com.android.vending, is always there as a system app), installs them with pm
#     (/data/app/<pkg>-1.apk, or /system/app/<pkg>.apk), and fills /data/data/<pkg> with
#     shared_prefs, a sqlite database, cache/ and lib/, owned by the app's uid.
set -e
[ "$(id -u)" = 0 ] || { echo "setup.sh: run as root" >&2; exit 1; }
HERE=$(cd "$(dirname "$0")" && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
ACCOUNT=owner@example.com
SELF=com.valdaza.app.manager

# (a) Debian packages
missing=
for p in busybox sqlite3 zipalign aapt android-framework-res; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || missing="$missing $p"
done
if [ -n "$missing" ]; then
    echo "setup: installing$missing"
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing >/dev/null
fi

# (b) device folders and system files
mkdir -p /data/app /data/app-private /data/data /data/system /data/misc/wifi \
    /data/misc/bluetoothd/00_11_22_33_44_55 /data/property /data/dalvik-cache /data/local/tmp \
    /system/app /system/etc /mnt/asec "/data/data/$SELF/files"
chmod 771 /data/app /data/data /data/system /data/dalvik-cache

# put <file> <mode> <content>: writes the file only if it is missing
put() {
    [ -e "$1" ] && return 0
    printf '%s\n' "$3" > "$1"
    chmod "$2" "$1"
}
put /system/etc/hosts 644 "127.0.0.1       localhost"
put /data/system/appwidgets.xml 600 "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
<gs><p pkg=\"com.example.clock\" cl=\"com.example.clock.ClockWidget\" /><h pkg=\"com.android.launcher\" id=\"400\" /><g id=\"1\" p=\"0\" h=\"0\" /></gs>"
put /data/system/wallpaper_info.xml 600 "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
<wp width=\"960\" height=\"800\" name=\"\" />"
put /data/system/netpolicy.xml 600 "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
<policy-list version=\"1\" restrictBackground=\"false\" />"
for f in netstats.bin netstats_uid.bin netstats_xt.bin; do put /data/system/$f 600 "stand-in $f"; done
put /data/misc/wifi/wpa_supplicant.conf 660 "ctrl_interface=wlan0
update_config=1

network={
	ssid=\"HomeNetwork\"
	psk=\"example-passphrase\"
	key_mgmt=WPA-PSK
	priority=1
}"
put /data/misc/bluetoothd/00_11_22_33_44_55/linkkeys 660 "AA:BB:CC:DD:EE:FF 0123456789ABCDEF0123456789ABCDEF 0 4"
put /data/property/persist.sys.country 600 "US"
put /data/property/persist.sys.language 600 "en"
put /data/property/persist.sys.localevar 600 ""
put /data/property/persist.sys.timezone 600 "Europe/Berlin"
if [ ! -e /data/system/accounts.db ]; then
    sqlite3 /data/system/accounts.db "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type TEXT NOT NULL, password TEXT, UNIQUE(name,type));
        INSERT INTO accounts(name,type) VALUES('$ACCOUNT','com.google');"
    chmod 660 /data/system/accounts.db
fi
# system packages whose data the misc backup names (no apk: only their data)
mkdir -p /data/data/com.android.providers.settings/databases /data/data/com.android.settings/files
[ -e /data/data/com.android.providers.settings/databases/settings.db ] ||
    sqlite3 /data/data/com.android.providers.settings/databases/settings.db \
        "CREATE TABLE system (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT);
         INSERT INTO system(name,value) VALUES('screen_brightness','102');"
put /data/data/com.android.settings/files/wallpaper 600 "stand-in wallpaper"

# (d) pm on the PATH of su and sh (Debian's su keeps /usr/local/bin in PATH, ahead of /usr/bin),
# and the busybox stand-in as the PATH "busybox" that the app's file browser calls
for f in pm busybox; do
    cp -f "$HERE/$f" /usr/local/bin/$f.tmp && chmod 755 /usr/local/bin/$f.tmp && mv -f /usr/local/bin/$f.tmp /usr/local/bin/$f
done

# (e) sample apps
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
# a 48x48 blue PNG used as every sample's icon
ICON=iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAOklEQVR42u3OQQ0AAAgEoOtkWjsZyhbOBxsBSPW8EiEhISEhISEhISEhISEhISEhISEhISEhISGhOwtnTljTd8x+/AAAAABJRU5ErkJggg==

# build_apk <pkg> <label> <versionCode> <versionName> <out.apk>
build_apk() {
    d=$TMP/$1
    mkdir -p "$d/res/values" "$d/res/drawable"
    echo "$ICON" | base64 -d > "$d/res/drawable/icon.png"
    cat > "$d/res/values/strings.xml" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<resources><string name="app_name">$2</string></resources>
EOF
    cat > "$d/AndroidManifest.xml" <<EOF
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="$1" android:versionCode="$3" android:versionName="$4">
    <uses-sdk android:minSdkVersion="8" android:targetSdkVersion="15" />
    <application android:label="@string/app_name" android:icon="@drawable/icon">
        <activity android:name=".MainActivity" android:label="@string/app_name">
            <intent-filter>
                <action android:name="android.intent.action.MAIN" />
                <category android:name="android.intent.category.LAUNCHER" />
            </intent-filter>
        </activity>
        <receiver android:name=".BootReceiver" />
        <service android:name=".SyncService" />
    </application>
</manifest>
EOF
    aapt package -f -M "$d/AndroidManifest.xml" -S "$d/res" -I "$FRAMEWORK" -F "$d/unaligned.apk" >/dev/null
    zipalign -f 4 "$d/unaligned.apk" "$5"
}

# fill_data <pkg> <label>: sample files in the data dir, then plain owners and modes
fill_data() {
    d=/data/data/$1
    mkdir -p "$d/shared_prefs" "$d/databases" "$d/cache" "$d/lib" "$d/files"
    put "$d/shared_prefs/${1}_preferences.xml" 660 "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
<map>
    <boolean name=\"first_run\" value=\"false\" />
    <string name=\"theme\">dark</string>
    <int name=\"launch_count\" value=\"5\" />
</map>"
    put "$d/cache/thumbnail.cache" 660 "stand-in cache of $2"
    put "$d/files/state.txt" 660 "a file of $2"
    [ -e "$d/databases/${1##*.}.db" ] ||
        sqlite3 "$d/databases/${1##*.}.db" "CREATE TABLE items (_id INTEGER PRIMARY KEY, title TEXT, created INTEGER);
            INSERT INTO items(title,created) VALUES('first','1330000000'),('second','1330000100');"
    uid=$(awk -v p="$1" '$1 == p {print $2}' /data/system/pm-packages.list)
    apk=$(pm path "$1" | sed 's/^package://')
    if [ -n "$uid" ]; then "$HERE/fix_permissions" "$apk" "$d" "$uid" >/dev/null; fi
}

# sample list: <pkg>[:system]
[ $# -gt 0 ] || set -- com.example.notes com.example.clock com.example.sysui:system
set -- com.android.vending:system "$@"
done_list=
for spec in "$@"; do
    pkg=${spec%%:*}
    kind=user; [ "$spec" != "$pkg" ] && kind=${spec#*:}
    case $pkg in
        com.example.notes) label=Notes vc=3 vn=1.2 ;;
        com.example.clock) label=Clock vc=7 vn=2.0.1 ;;
        com.example.sysui) label="System UI" vc=15 vn=4.0.4 ;;
        com.android.vending) label="Play Store" vc=80210 vn=3.5.16 ;;
        *) label=$(echo "${pkg##*.}" | awk '{ print toupper(substr($0, 1, 1)) substr($0, 2) }') vc=1 vn=1.0 ;;
    esac
    apk=$(pm path "$pkg" 2>/dev/null | sed 's/^package://')
    if [ -n "$apk" ] && [ -f "$apk" ] && grep -q "^$pkg " /data/system/pm-packages.list; then
        where="already installed"
    else
        build_apk "$pkg" "$label" "$vc" "$vn" "$TMP/$pkg.apk"
        if [ "$kind" = system ]; then
            cp -f "$TMP/$pkg.apk" "/system/app/$pkg.apk"; chmod 644 "/system/app/$pkg.apk"
            pm scan >/dev/null
        else
            pm install -i com.android.vending -r "$TMP/$pkg.apk" >/dev/null
        fi
        where="installed"
    fi
    if [ "$pkg" != com.android.vending ]; then fill_data "$pkg" "$label"; fi
    done_list="$done_list $pkg($(pm path "$pkg" | sed 's/^package://'), $where)"
done

# (c) the Play Store's local database, with the columns MarketHelper reads and fills
VDB=/data/data/com.android.vending/databases/localappstate.db
mkdir -p "${VDB%/*}"
sqlite3 "$VDB" "CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT);
    INSERT INTO android_metadata SELECT 'en_US' WHERE NOT EXISTS (SELECT 1 FROM android_metadata);
    CREATE TABLE IF NOT EXISTS appstate (package_name TEXT PRIMARY KEY, auto_update INTEGER,
        desired_version INTEGER, download_uri TEXT, delivery_date INTEGER, installer_state INTEGER,
        first_download_ms INTEGER, referrer TEXT, account TEXT, title TEXT, flags INTEGER);
    INSERT OR IGNORE INTO appstate VALUES('com.example.notes',1,3,'',0,0,1330000000000,'','$ACCOUNT','Notes',0);"
uid=$(awk '$1 == "com.android.vending" {print $2}' /data/system/pm-packages.list)
"$HERE/fix_permissions" /system/app/com.android.vending.apk /data/data/com.android.vending "$uid" >/dev/null 2>&1 || true

# a leftover dex of an app that is gone, for the batch "Clean dalvik-cache"
[ -e /data/dalvik-cache/data@app@com.example.oldgame-1.apk@classes.dex ] ||
    echo "stale dex" > /data/dalvik-cache/data@app@com.example.oldgame-1.apk@classes.dex

echo "setup: device stand-in ready (/data, /system, /mnt/asec; pm at /usr/local/bin/pm; market db $VDB); apps:$done_list"
