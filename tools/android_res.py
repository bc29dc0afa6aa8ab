#!/usr/bin/env python3
"""Android resource step for a Maven build without the Android SDK (Debian's aapt v1).

1. Extracts res/ of every AAR in --aar-dir, rewriting what aapt v1 can't read (aapt2-only syntax
   like <id name=../>, <macro>, <overlayable>; framework attributes unknown to the -I framework).
2. Runs `aapt package` once over the app res + all AAR res -> resources apk + R.txt (final ids).
3. Hands on aapt's R.java for the app package (res/values/public.xml pins the ids that code relies on).
4. Writes one R.java per library package from that library's R.txt, with the final ids (like AGP's
   non-transitive library R classes); symbols that aapt dropped get stub ids and are reported.
5. Writes com/android/tools/test_config.properties for Robolectric's binary resources.

Only python3's standard library and `aapt` are needed.
"""
import argparse
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = "http://schemas.android.com/apk/res/android"
for prefix, uri in (
    ("android", ANDROID_NS),
    ("app", "http://schemas.android.com/apk/res-auto"),
    ("tools", "http://schemas.android.com/tools"),
    ("aapt", "http://schemas.android.com/aapt"),
    ("xliff", "urn:oasis:names:tc:xliff:document:1.2"),
):
    ET.register_namespace(prefix, uri)

AAPT2_ONLY_VALUE_TAGS = {"macro", "overlayable", "staging-public-group", "staging-public-group-final"}


def log(msg):
    print(f"android_res: {msg}", flush=True)


# ------------------------------------------------------------------ framework
def framework_apk(path, work):
    """aapt -I needs an apk with resources.arsc and AndroidManifest.xml.  An android-all jar is one
    (plus 100+ MB of classes), so keep a slim copy of just those two entries."""
    if path.endswith(".apk"):
        return path
    out = os.path.join(work, "framework.apk")
    stamp = out + ".src"
    key = f"{path} {os.path.getsize(path)} {os.path.getmtime(path)}"
    if os.path.exists(out) and os.path.exists(stamp) and open(stamp).read() == key:
        return out
    with zipfile.ZipFile(out, "w", zipfile.ZIP_STORED) as dst:
        for name in ("resources.arsc", "AndroidManifest.xml"):
            if os.path.isdir(path):  # the two entries, already unpacked from an android-all jar
                dst.write(os.path.join(path, name), name)
            else:
                with zipfile.ZipFile(path) as src:
                    dst.writestr(name, src.read(name))
    with open(stamp, "w") as f:
        f.write(key)
    return out


def framework_symbols(aapt, fw, work):
    """{type: set(names)} of the framework's resources, from `aapt dump resources`."""
    cache = os.path.join(work, "framework-symbols.txt")
    key = hashlib.sha1(f"{fw} {os.path.getsize(fw)} {os.path.getmtime(fw)}".encode()).hexdigest()
    if os.path.exists(cache):
        with open(cache) as f:
            lines = f.read().splitlines()
        if lines and lines[0] == key:
            syms = {}
            for line in lines[1:]:
                t, n = line.split("/", 1)
                syms.setdefault(t, set()).add(n)
            return syms
    out = subprocess.run([aapt, "dump", "resources", fw], check=True, capture_output=True, text=True).stdout
    syms = {}
    for m in re.finditer(r"spec resource 0x01[0-9a-f]{6} android:([a-z\-]+)/(\S+?):", out):
        syms.setdefault(m.group(1), set()).add(m.group(2))
    if not syms.get("attr"):
        sys.exit(f"android_res: `aapt dump resources {fw}` listed no android attrs; aapt can't read it")
    with open(cache, "w") as f:
        f.write(key + "\n")
        for t in sorted(syms):
            for n in sorted(syms[t]):
                f.write(f"{t}/{n}\n")
    return syms


# ------------------------------------------------------------------ res rewriting
REF_RE = re.compile(r"^[@?]\*?android:(?:([a-z\-]+)/)?([A-Za-z0-9_.]+)$")


def unknown_ref(value, fw):
    """'@android:color/x' or '?android:attr/x' naming something the framework lacks."""
    if not value:
        return False
    m = REF_RE.match(value.strip())
    if not m:
        return False
    typ = m.group(1) or "attr"
    if value.strip().startswith("?"):
        typ = "attr" if m.group(1) in (None, "attr") else m.group(1)
    return m.group(2).replace(".", "_") not in fw.get(typ, ()) and m.group(2) not in fw.get(typ, ())


def fix_values(root, fw, report, where):
    changed = False
    for parent in list(root.iter()):
        for child in list(parent):
            tag = child.tag if isinstance(child.tag, str) else ""
            name = child.get("name", "")
            if tag == "id" and parent is root:  # aapt2 shorthand
                child.tag = "item"
                child.set("type", "id")
                changed = True
                continue
            if tag in AAPT2_ONLY_VALUE_TAGS and parent is root:
                parent.remove(child)
                report.append(f"{where}: dropped <{tag} name={name}> (aapt2 only)")
                changed = True
                continue
            if name.startswith("android:") and tag in ("item", "attr") and name[8:] not in fw["attr"]:
                parent.remove(child)
                report.append(f"{where}: dropped <{tag} name={name}> in <{parent.tag} {parent.get('name', '')}>")
                changed = True
                continue
            if tag == "item" and unknown_ref((child.text or "").strip(), fw):
                parent.remove(child)
                report.append(f"{where}: dropped <item name={name}>{(child.text or '').strip()}</item> (unknown framework ref)")
                changed = True
                continue
    return changed


def fix_xml_file(root, fw, report, where):
    changed = False
    for el in root.iter():
        for k in list(el.attrib):
            if k.startswith("{" + ANDROID_NS + "}"):
                n = k[len(ANDROID_NS) + 2:]
                if n not in fw["attr"] or unknown_ref(el.attrib[k], fw):
                    report.append(f"{where}: dropped android:{n}=\"{el.attrib[k]}\" on <{el.tag}>")
                    del el.attrib[k]
                    changed = True
            elif unknown_ref(el.attrib[k], fw):
                report.append(f"{where}: dropped {k}=\"{el.attrib[k]}\" on <{el.tag}>")
                del el.attrib[k]
                changed = True
    return changed


def copy_res(src_zip, aar_name, dest, fw, report):
    """Extract res/ of one AAR into dest, rewriting XML files that aapt v1 would reject."""
    n = 0
    for info in src_zip.infolist():
        if not info.filename.startswith("res/") or info.is_dir():
            continue
        rel = info.filename[4:]
        data = src_zip.read(info)
        out = os.path.join(dest, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if rel.endswith(".xml") and not rel.startswith("raw"):
            text = data.decode("utf-8")
            needs = ("android:" in text) or ("<id " in text) or any(f"<{t}" in text for t in AAPT2_ONLY_VALUE_TAGS)
            if needs:
                root = ET.fromstring(data)
                where = f"{aar_name}/res/{rel}"
                changed = fix_values(root, fw, report, where) if rel.startswith("values") else False
                changed = fix_xml_file(root, fw, report, where) or changed
                if changed:
                    data = b'<?xml version="1.0" encoding="utf-8"?>\n' + ET.tostring(root, encoding="utf-8")
        with open(out, "wb") as f:
            f.write(data)
        n += 1
    return n


# ------------------------------------------------------------------ R classes
def read_rtxt(path):
    """[(jtype, rtype, name, value)] from an R.txt."""
    out = []
    with open(path) as f:
        for line in f:
            line = line.strip()
            if not line:
                continue
            jtype, rtype, name, value = line.split(" ", 3)
            out.append((jtype, rtype, name, value))
    return out


def write_library_r(pkg, symbols, final, gen_dir, stubs):
    by_type = {}
    for jtype, rtype, name, value in symbols:
        by_type.setdefault(rtype, {})[name] = jtype
    lines = [f"/* Generated by tools/android_res.py from the library's R.txt and aapt's final ids. */",
             f"package {pkg};", "", "public final class R {", "    private R() {}"]
    for rtype in sorted(by_type):
        lines.append(f"    public static final class {rtype} {{")
        lines.append(f"        private {rtype}() {{}}")
        for name, jtype in sorted(by_type[rtype].items()):
            key = (rtype, name)
            if key in final and final[key][0] == jtype:
                value = final[key][1]
            else:
                stubs.append(f"{pkg}.R.{rtype}.{name}")
                if jtype == "int[]":
                    value = "{ }"
                elif rtype == "styleable":
                    value = "-1"  # index into a styleable array that lost this attr
                else:
                    value = "0x7fff%04x" % (len(stubs) & 0xFFFF)
            if jtype == "int[]":
                lines.append(f"        public static int[] {name} = {value};")
            else:
                lines.append(f"        public static int {name} = {value};")
        lines.append("    }")
    lines.append("}")
    d = os.path.join(gen_dir, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as f:
        f.write("\n".join(lines) + "\n")


# ------------------------------------------------------------------ main
def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--aapt", default="aapt")
    ap.add_argument("--manifest", required=True)
    ap.add_argument("--res", action="append", default=[], help="app res dir(s), highest priority first")
    ap.add_argument("--assets")
    ap.add_argument("--aar-dir", required=True)
    ap.add_argument("--framework", required=True,
                    help="framework-res.apk, an android-all jar, or a dir holding its resources.arsc and AndroidManifest.xml")
    ap.add_argument("--package", required=True, help="the app's package (its R is aapt's own)")
    ap.add_argument("--work", required=True)
    ap.add_argument("--gen-src", required=True, help="where library R.java files go")
    ap.add_argument("--test-config", help="dir to hold com/android/tools/test_config.properties")
    a = ap.parse_args()

    work = os.path.abspath(a.work)
    os.makedirs(work, exist_ok=True)
    fw_apk = framework_apk(os.path.abspath(a.framework), work)
    fw = framework_symbols(a.aapt, fw_apk, work)

    # 1. AAR res
    res_root = os.path.join(work, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    report, libs, lib_res_dirs = [], [], []
    for name in sorted(os.listdir(a.aar_dir)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(a.aar_dir, name)) as z:
            names = set(z.namelist())
            manifest = z.read("AndroidManifest.xml").decode("utf-8") if "AndroidManifest.xml" in names else ""
            m = re.search(r'package="([^"]+)"', manifest)
            pkg = m.group(1) if m else None
            dest = os.path.join(res_root, name[:-4])
            n = copy_res(z, name[:-4], dest, fw, report)
            if n:
                lib_res_dirs.append(dest)
            rtxt = [tuple(line.split(" ", 3)) for line in z.read("R.txt").decode().splitlines() if line.strip()] if "R.txt" in names else []
            libs.append((name[:-4], pkg, rtxt))

    # 2. aapt
    gen = os.path.join(work, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, "resources.ap_")
    # the manifest too may name attributes newer than the -I framework (dataExtractionRules)
    manifest = ET.parse(a.manifest).getroot()
    fix_xml_file(manifest, fw, report, "AndroidManifest.xml")
    aapt_manifest = os.path.join(work, "AndroidManifest.xml")
    with open(aapt_manifest, "wb") as f:
        f.write(b'<?xml version="1.0" encoding="utf-8"?>\n' + ET.tostring(manifest, encoding="utf-8"))
    cmd = [a.aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", aapt_manifest, "-I", fw_apk, "-F", apk, "-J", gen, "--output-text-symbols", gen]
    for r in a.res:
        cmd += ["-S", os.path.abspath(r)]
    for r in lib_res_dirs:
        cmd += ["-S", r]
    if a.assets and os.path.isdir(a.assets):
        cmd += ["-A", os.path.abspath(a.assets)]
    with open(os.path.join(work, "aapt-command.txt"), "w") as f:
        f.write(" ".join(cmd) + "\n")
    p = subprocess.run(cmd, capture_output=True, text=True)
    # a manifest value newer than the framework (a flag name like microphone) is dropped from the copy
    while p.returncode != 0:
        m = re.search(re.escape(aapt_manifest) + r":\d+: error: .*\(at '([\w]+)' with value '([^']*)'\)", p.stdout + p.stderr)
        hit = m and [el for el in manifest.iter() if el.get("{%s}%s" % (ANDROID_NS, m.group(1))) == m.group(2)]
        if not hit:
            break
        for el in hit:
            del el.attrib["{%s}%s" % (ANDROID_NS, m.group(1))]
        report.append(f'AndroidManifest.xml: dropped android:{m.group(1)}="{m.group(2)}" (unknown to the framework)')
        with open(aapt_manifest, "wb") as f:
            f.write(b'<?xml version="1.0" encoding="utf-8"?>\n' + ET.tostring(manifest, encoding="utf-8"))
        p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode != 0:
        sys.stderr.write(p.stdout + p.stderr)
        sys.exit(f"android_res: aapt failed (exit {p.returncode}); command in {work}/aapt-command.txt")
    with open(os.path.join(work, "filtered.txt"), "w") as f:
        f.write("\n".join(report) + ("\n" if report else ""))
    log(f"{len(libs)} AARs, {len(lib_res_dirs)} with res; {len(report)} entries rewritten away (see {work}/filtered.txt)")
    final = {}
    for jtype, rtype, name, value in read_rtxt(os.path.join(gen, "R.txt")):
        final[(rtype, name)] = (jtype, value)
    log(f"aapt: {apk} ({os.path.getsize(apk)} bytes), {len(final)} symbols")

    # 4. library R classes
    shutil.rmtree(a.gen_src, ignore_errors=True)
    os.makedirs(a.gen_src)
    by_pkg = {}
    for _name, pkg, rtxt in libs:
        if pkg and rtxt and pkg != a.package:
            by_pkg.setdefault(pkg, []).extend(rtxt)
    stubs = []
    for pkg, symbols in sorted(by_pkg.items()):
        write_library_r(pkg, symbols, final, a.gen_src, stubs)
    app_r = os.path.join(*a.package.split("."), "R.java")
    os.makedirs(os.path.dirname(os.path.join(a.gen_src, app_r)), exist_ok=True)
    shutil.copy(os.path.join(gen, app_r), os.path.join(a.gen_src, app_r))
    with open(os.path.join(work, "r-stubs.txt"), "w") as f:
        f.write("\n".join(stubs) + ("\n" if stubs else ""))
    log(f"library R classes: {len(by_pkg)} packages; {len(stubs)} symbols without a resource got stub ids (see {work}/r-stubs.txt)")

    # 5. Robolectric
    if a.test_config:
        d = os.path.join(a.test_config, "com", "android", "tools")
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "test_config.properties"), "w") as f:
            f.write(f"android_resource_apk={apk}\n")
            f.write(f"android_merged_manifest={os.path.abspath(a.manifest)}\n")
            f.write(f"android_custom_package={a.package}\n")


if __name__ == "__main__":
    main()
