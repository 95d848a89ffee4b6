#!/usr/bin/env python3
"""Build step for the Android parts that Maven has no plugin for.

Usage: android.py PROJECT_DIR AARS_DIR

- Unpacks every AAR that Maven copied into AARS_DIR, and puts the classes of each (classes.jar and libs/*.jar) on the class path:
  library AARs into target/classes, test-only ones (androidx.test) into target/test-classes.
- Runs Debian's aapt over the app's res/ and every AAR's res/, making R for the app and for each
  library package (target/generated-sources/r) and the binary resources with the assets (target/resources.ap_).
- Writes com/android/tools/test_config.properties, by which Robolectric finds the app.
"""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.lannerel.guccimane"


def main(project, aars):
    target = os.path.join(project, "target")
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_dirs, packages = [], []
    for root, dirs, files in sorted(os.walk(aars)):
        for name in files:
            if name.endswith(".aar") and not os.path.isdir(os.path.join(root, name[:-4])):
                with zipfile.ZipFile(os.path.join(root, name)) as archive:
                    archive.extractall(os.path.join(root, name[:-4]))
    for root, dirs, files in sorted(os.walk(aars)):
        dirs.sort()
        if "AndroidManifest.xml" not in files:
            continue
        test_only = os.path.relpath(root, aars).startswith("androidx")
        jars = [os.path.join(root, "classes.jar")]
        libs = os.path.join(root, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, name) for name in sorted(os.listdir(libs)) if name.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as archive:
                    archive.extractall(test_classes if test_only else classes)
        dirs[:] = []
        if test_only:
            continue
        with open(os.path.join(root, "AndroidManifest.xml"), encoding="utf-8") as manifest:
            packages.append(re.search(r'package="([^"]+)"', manifest.read()).group(1))
        res = os.path.join(root, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)

    generated = os.path.join(target, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-S", os.path.join(project, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(project, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", FRAMEWORK_RES, "-J", generated, "-F", apk,
                "--extra-packages", ":".join(p for p in packages if p != APP_PACKAGE)]
    subprocess.run(command, check=True)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as config:
        config.write("android_merged_manifest=%s\n" % manifest)
        config.write("android_merged_assets=%s\n" % assets)
        config.write("android_resource_apk=%s\n" % apk)
        config.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
