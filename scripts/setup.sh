#!/bin/bash
# Installs what the build needs besides Maven's artifacts: Debian's aapt and the framework res it links against.
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] && exit 0
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -qq && $SUDO apt-get install -y -qq aapt android-framework-res
