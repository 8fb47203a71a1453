#!/usr/bin/env python3
"""Rewrites pom.xml's list of the Java files left out of the build: the largest set of files under
src/main/java that compiles on its own (no source path), found by leaving out, again and again,
each file that javac reports an error in. Run from the checkout: python3 build/excludes.py"""
import os, re, subprocess, sys, tempfile

os.chdir(os.path.dirname(os.path.abspath(__file__)) + '/..')
build = 'target-excludes'
subprocess.run(['mvn', '-B', '-q', '-Dbuild.dir=' + build, 'generate-sources'], check=True)
cp_file = build + '/cp.txt'
subprocess.run(['mvn', '-B', '-q', '-Dbuild.dir=' + build, 'dependency:build-classpath', '-Dmdep.outputFile=' + cp_file], check=True)
work = tempfile.mkdtemp()
r_sources = [os.path.join(d, f) for d, _, fs in os.walk(build + '/generated-sources/r') for f in fs]
subprocess.run(['javac', '-nowarn', '-d', work + '/r'] + r_sources, check=True)
cp = open(cp_file).read().strip() + ':' + build + '/classes:' + work + '/r'
# the copies left out for good, as the pom's whole profile lists them
left_out_for_good = [re.compile('src/main/java/' + re.escape(p).replace(r'\*\*', '.*').replace(r'\*', '[^/]*') + '$')
                     for p in re.findall(r'<exclude>(.*?)</exclude>', open('pom.xml').read().split('<id>whole</id>')[1])]
roots = ('src/main/java/', 'stubs/')  # the app's sources, and stand-ins for what can't be had
files = sorted(os.path.join(d, f) for root in roots for d, _, fs in os.walk(root) for f in fs
               if f.endswith('.java') and not any(p.match(os.path.join(d, f)) for p in left_out_for_good))
left_out = set()
while True:
    kept = [f for f in files if f not in left_out]
    with open(work + '/files', 'w') as out:
        out.write('\n'.join(kept))
    run = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '1000000', '-proc:none', '-source', '8', '-target', '8',
                          '-encoding', 'UTF-8', '-implicit:none', '-sourcepath', '', '-cp', cp, '-d', work + '/out',
                          '@' + work + '/files'], capture_output=True, text=True)
    bad = set(re.findall(r'^((?:src/main/java|stubs)/\S+\.java):\d+: error', run.stderr, re.M))
    print(len(kept), 'files,', len(bad), 'with errors', file=sys.stderr)
    if not bad:
        break
    left_out |= bad
pom = open('pom.xml').read()
lines = ''.join('            <exclude>%s</exclude>\n' % f for f in sorted({f.split('/', 3 if f.startswith('src/') else 1)[-1] for f in left_out}))
pom = re.sub(r'(<!-- files that do not compile yet \(see README\) -->\n).*?(          </excludes>)',
             lambda m: m.group(1) + lines + m.group(2), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(files) - len(left_out), 'of', len(files), 'Java files in the build', file=sys.stderr)
