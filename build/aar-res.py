#!/usr/bin/env python3
"""Lays out the AARs' res/ folders for Debian's aapt (the old aapt of Android 10): target/aar-res/<aar>/res,
and prints, one a line, '<res dir> <R package>'. aapt 1 reads neither aapt 2's <id> tag nor attributes
newer than its framework-res.apk (API 29), so those are rewritten or dropped; -v30+ folders are left out."""
import glob, os, re, shutil, subprocess, sys, zipfile
fw = sys.argv[1]
out = 'target/aar-res'
dump = subprocess.run(['aapt', 'dump', 'resources', fw], capture_output=True, text=True).stdout
known = set(re.findall(r'android:attr/(\w+)', dump))
def dedup(m):
    seen, lines = set(), []
    for line in m.group(0).split('\n'):
        a = re.search(r'<attr name="([^"]+)"', line)
        if a and a.group(1) in seen:
            continue
        seen.add(a.group(1)) if a else None
        lines.append(line)
    return '\n'.join(lines)
for aar in sorted(glob.glob('target/aars/*.aar')):
    z = zipfile.ZipFile(aar)
    if not any(n.startswith('res/') and not n.endswith('/') for n in z.namelist()):
        continue
    dest = os.path.join(out, os.path.basename(aar)[:-4])
    shutil.rmtree(dest, ignore_errors=True)
    z.extractall(dest, [n for n in z.namelist() if n.startswith('res/')])
    for d in glob.glob(dest + '/res/*-v*'):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    for f in glob.glob(dest + '/res/*/*.xml'):
        s = o = open(f, encoding='utf-8').read()
        s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
        s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
        s = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in known else '', s)
        s = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else '', s)
        s = re.sub(r'<item name="android:(\w+)">[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else '', s)
        s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedup, s, flags=re.S)
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)
    package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
    print(dest + '/res', package)
