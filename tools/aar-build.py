#!/usr/bin/env python3
"""Build step the pom runs at generate-sources: Maven puts no AAR on a class path and has no aapt.

Unpacks every AAR that target/aars holds: its classes.jar and libs/*.jar into target/classes, its
res/ (rewritten where aapt v1 rejects it) for one aapt run over the app's res and all of them.
That run writes the app's R.java, R.txt and the resource package Robolectric loads; each library
package then gets an R.java of its own names with the app's ids.
Usage: aar-build.py <target dir> <framework-res.apk>
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
for d in (work, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.upper() == "META-INF/MANIFEST.MF" \
                    or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name, re.I):
                continue
            out = os.path.join(classes, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def fix_res(path, text):
    if "/values" in path:
        text = re.sub(r"<id\b", '<item type="id"', text).replace("</id>", "</item>")
        text = re.sub(r"<attr\b[^>]*>", lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0))
                      if 'name="android:' in m.group(0) else m.group(0), text)
        text = re.sub(r"<dimen( [^>]*)>([0-9.]+%)</dimen>", r'<item type="dimen" format="fraction"\1>\2</item>', text)
    if "/layout" in path:
        text = text.replace('"@id/', '"@+id/')
    return text


libraries = []  # (package, R.txt lines)
res_dirs = []
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    stem = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for name in names:
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack_jar(io.BytesIO(z.read(name)))
        res_names = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        kept = [n for n in res_names
                if not any(int(v) >= 30 for v in re.findall(r"-v(\d+)", n.split("/")[1]))]
        if kept:
            res_root = os.path.join(work, "res", stem)
            for name in kept:
                out = os.path.join(res_root, name[4:])
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(name)
                if name.endswith(".xml"):
                    data = fix_res(name, data.decode("utf-8")).encode("utf-8")
                with open(out, "wb") as f:
                    f.write(data)
            res_dirs.append(res_root)
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if "R.txt" in names:
            libraries.append((package, z.read("R.txt").decode("utf-8").splitlines()))

manifest_path = os.path.join(base, "src", "main", "AndroidManifest.xml")
symbols = work

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest_path, "-I", framework,
           "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    command += ["-S", d]
command += ["-J", gen, "--output-text-symbols", symbols, "-F", os.path.join(work, "resources.ap_")]
subprocess.run(command, check=True)

app_ids = {}
for line in open(os.path.join(symbols, "R.txt")):
    kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
    app_ids[(rtype, name)] = (kind, value)

app_package = re.search(r'package="([^"]+)"', open(manifest_path).read()).group(1)
by_package = {}
for package, lines in libraries:
    if package == app_package:
        continue
    names = by_package.setdefault(package, set())
    for line in lines:
        parts = line.split(" ", 3)
        if len(parts) == 4:
            names.add((parts[1], parts[2]))

for package, names in by_package.items():
    types = {}
    for rtype, name in sorted(names):
        if (rtype, name) in app_ids:
            kind, value = app_ids[(rtype, name)]
            if kind == "int[]":
                value = "{ " + value.strip().strip("{}").strip() + " }"
            types.setdefault(rtype, []).append("        public static %s %s = %s;" % (kind, name, value))
    out_dir = os.path.join(gen, *package.split("."))
    os.makedirs(out_dir, exist_ok=True)
    with open(os.path.join(out_dir, "R.java"), "w") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype, fields in types.items():
            f.write("    public static final class %s {\n%s\n    }\n" % (rtype, "\n".join(fields)))
        f.write("}\n")
