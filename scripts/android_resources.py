#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars and compiles the resources with Debian's aapt.

Usage: android_resources.py PROJECT_DIR TARGET_DIR

Maven puts no AAR on a class path, so each AAR's classes.jar and libs/*.jar are unpacked into
TARGET_DIR/classes, which javac and the tests read. Each res/ is unpacked to TARGET_DIR/aar-res,
rewritten where aapt v1 rejects it, and linked with the app's resources into
TARGET_DIR/resources.apk; aapt writes the libraries' R classes to TARGET_DIR/generated-sources/r.
The app's own R.java stays hand-written: res/values/public.xml gives its resources R.java's ids.
"""
import io
import pathlib
import re
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"


def rewrite_values(text):
    # aapt v1 knows no <id name=".."/> (AAPT2's form) and no android:lStar (API 31; the framework
    # apk here is API 29).
    text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
    return re.sub(r"\s*<attr name=\"android:lStar\"\s*/>", "", text)


def unpack(aar, classes_dir, res_root):
    """Returns the AAR's res directory (or None) and its package when it has R entries."""
    res_dir = None
    package = None
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(archive.read(name))) as jar:
                    jar.extractall(classes_dir)
            elif name.startswith("res/") and not name.endswith("/"):
                res_dir = res_root / aar.stem / "res"
                out = res_root / aar.stem / name
                out.parent.mkdir(parents=True, exist_ok=True)
                data = archive.read(name)
                if name.startswith("res/values"):
                    data = rewrite_values(data.decode("utf-8")).encode("utf-8")
                out.write_bytes(data)
        if "R.txt" in archive.namelist() and archive.read("R.txt").strip():
            manifest = archive.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
    return res_dir, package


def main(project_dir, target_dir):
    project = pathlib.Path(project_dir)
    target = pathlib.Path(target_dir)
    r_dir = target / "generated-sources" / "r"
    r_dir.mkdir(parents=True, exist_ok=True)
    res_dirs = []
    packages = []
    for aar in sorted((target / "aars").glob("*.aar")):
        res_dir, package = unpack(aar, target / "classes", target / "aar-res")
        if res_dir is not None:
            res_dirs.append(res_dir)
        if package is not None and package not in packages:
            packages.append(package)

    # The first -S wins where two define a resource: the app's own come first.
    command = ["aapt", "package", "-f", "--auto-add-overlay",
               "-M", str(project / "src/main/AndroidManifest.xml"),
               "-I", FRAMEWORK_RES,
               "-S", str(project / "src/main/res")]
    for res_dir in res_dirs:
        command += ["-S", str(res_dir)]
    # A custom package keeps aapt from writing a second com.meldetor.noism.R.
    command += ["-F", str(target / "resources.apk"), "-m", "-J", str(r_dir),
                "--custom-package", packages[0], "--extra-packages", ":".join(packages[1:])]
    subprocess.run(command, check=True)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
