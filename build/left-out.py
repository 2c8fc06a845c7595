#!/usr/bin/env python3
"""Recomputes the left-out list in pom.xml: compiles src/main/java with javac, drops each file
that has an error, and repeats until what is left compiles. Run after `mvn compile` (it uses the
class path Maven resolved and the AAR classes and R that build/prepare-android.sh laid out).
With --dry it writes nothing and prints the files that are still left out."""
import os, re, subprocess, sys, tempfile
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
cp = 'target/cp.txt'
if not os.path.exists(cp):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cp], check=True)
classpath = ':'.join([open(cp).read().strip()] + ['target/aar-jars/' + j for j in os.listdir('target/aar-jars')])
root = 'src/main/java/'
files = sorted(os.path.join(d, f)[len(root):] for d, _, fs in os.walk(root) for f in fs if f.endswith('.java'))
r = [os.path.join(d, f) for d, _, fs in os.walk('target/generated-sources/r') for f in fs]
keep = set(files)
out = tempfile.mkdtemp()
while True:
    with open(out + '/args', 'w') as a:
        a.write('\n'.join([root + f for f in sorted(keep)] + r))
    p = subprocess.run(['javac', '-nowarn', '-proc:none', '-implicit:none', '-Xmaxerrs', '100000',
                        '-XDshould-stop.ifError=FLOW', '-d', out, '-cp', classpath, '-sourcepath', '',
                        '@' + out + '/args'], capture_output=True, text=True)
    bad = {m[len(os.getcwd()) + 1 + len(root):] if m.startswith('/') else m[len(root):]
           for m in re.findall(r'^(\S+\.java):\d+: error', p.stderr, re.M)}
    bad &= keep
    print(f'{len(keep)} files, {len(bad)} with errors', file=sys.stderr)
    if not bad:
        break
    keep -= bad
left = [f for f in files if f not in keep]
if '--dry' in sys.argv:
    print('\n'.join(left))
    print(f'{len(keep)} of {len(files)} files compile; {len(left)} left out')
    sys.exit()
pom = open('pom.xml').read()
block = ''.join(f'            <exclude>{f}</exclude>\n' for f in left)
pom = re.sub(r'(<excludes>\n)(.*?)(          </excludes>)', lambda m: m.group(1) + block + m.group(3), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(keep)} of {len(files)} files compile; {len(left)} left out')
