#!/usr/bin/env python3
"""Link the app's and its AARs' resources with Debian's aapt (v1, against the API 29 framework).

usage: android-res.py AAR_LIST MANIFEST RES_DIR ASSETS_DIR WORK_DIR R_JAVA_DIR TEST_RES_DIR

AAR_LIST: the file of `dependency:build-classpath -DincludeTypes=aar` (paths joined by ':',
nearest first; the app's res wins over every AAR's, an earlier AAR's over a later one's).
Writes R_JAVA_DIR/<app package>/R.java, an R.java for every AAR package with an R.txt (its
symbols only, with the app's ids, as AGP does), WORK_DIR/resources.ap_, WORK_DIR/assets and
TEST_RES_DIR/com/android/tools/test_config.properties, which Robolectric reads.

AAR resources are written for aapt2 and API 3x. Copies are changed before aapt v1 sees them:
  - res dirs for API 30 and up (-v30 ...) are left out;
  - res/navigation becomes res/xml (R.navigation is added to the app's R afterwards);
  - <macro>s are inlined, <id name=x/> becomes <item type="id" name=x/>, a dimen of n% becomes
    a fraction item, every @+id is also declared in a values file (v1 rejects forward @id/x);
  - an android: attribute the API 29 framework lacks (android:lStar, ...) is dropped from XML
    files (not raw/) and styles, as is a value or style parent naming a newer framework resource, and inside a <declare-styleable> it becomes a private attr android_X, so
    the R.styleable field that library code reads (ColorStateListItem_android_lStar) exists;
  - the format of a framework attr inside a <declare-styleable> is dropped (v1 rejects it);
  - a <declare-styleable> that several AARs declare is merged into one (as AGP does).
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29
ANY_FORMAT = 'reference|string|integer|boolean|color|float|dimension|fraction'
ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')

aar_list, manifest, res_dir, assets_dir, work, r_dir, test_res = sys.argv[1:8]

out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
PUBLIC = {n for n, f in re.findall(r'spec resource 0x\w+ android:(\w+/[\w.]+): flags=0x(\w+)', out) if int(f, 16) & 0x40000000}

def known_attr(name):
    return 'attr/' + name in PUBLIC

def bad_ref(text):
    """Does text point at a framework resource or attr that API 29 lacks?"""
    return any(f'{t or "attr"}/{n}' not in PUBLIC for t, n in re.findall(r'[@?]android:(?:(\w+)/)?([\w.]+)', text or ''))

def files(dirs, values):
    for d in dirs:
        for sub in sorted(os.listdir(d)):
            if sub.startswith('values') == values and not sub.startswith('raw'):
                for f in sorted(os.listdir(os.path.join(d, sub))):
                    if f.endswith('.xml'):
                        yield os.path.join(d, sub, f)

def read(p):
    return open(p, encoding='utf-8').read()

def write(p, text):
    open(p, 'w', encoding='utf-8').write(text)

# ---------------------------------------------------------------- AARs, app res, assets
shutil.rmtree(work, ignore_errors=True)
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
merged_assets = os.path.join(work, 'assets')
if os.path.isdir(assets_dir):
    shutil.copytree(assets_dir, merged_assets)          # the app's assets win
os.makedirs(merged_assets, exist_ok=True)
app_res = os.path.join(work, 'res', '000-app')
shutil.copytree(res_dir, app_res)
res_dirs, packages = [app_res], []                   # packages: (name, R.txt) of the AARs
aars = [p for p in read(aar_list).strip().split(os.pathsep) if p]
for i, aar in enumerate(aars, 1):
    dest = os.path.join(work, 'res', f'{i:03d}-' + os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n.endswith('/'):
                continue
            if n.startswith('res/'):
                m = re.search(r'-v(\d+)$', n.split('/')[1])
                if not m or int(m.group(1)) <= MAX_API:
                    z.extract(n, dest)
            elif n.startswith('assets/') and not os.path.exists(os.path.join(work, n)):
                z.extract(n, work)
        pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        r_txt = z.read('R.txt').decode() if 'R.txt' in z.namelist() else ''
        if r_txt.strip():
            packages.append((pkg, r_txt))
    if os.path.isdir(os.path.join(dest, 'res')):
        shutil.move(os.path.join(dest, 'res'), dest + '.res')
        shutil.rmtree(dest)
        os.rename(dest + '.res', dest)
        res_dirs.append(dest)

# ---------------------------------------------------------------- aapt2-only forms
nav_graphs = set()
for d in res_dirs:
    for sub in sorted(os.listdir(d)):
        if sub.split('-')[0] == 'navigation':
            target = os.path.join(d, 'xml' + sub[len('navigation'):])
            os.makedirs(target, exist_ok=True)
            for f in os.listdir(os.path.join(d, sub)):
                if os.path.exists(os.path.join(target, f)):
                    sys.exit(f'android-res: {d}/{sub}/{f} clashes with a file in xml/')
                shutil.move(os.path.join(d, sub, f), target)
                nav_graphs.add(os.path.splitext(f)[0])
            os.rmdir(os.path.join(d, sub))

macros = {}
for p in files(res_dirs, True):
    macros.update((m.group(1), m.group(2).strip()) for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', read(p)))

def expand(text):
    for _ in range(10):
        text, n = re.subn(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
        if not n:
            break
    return text.replace('@navigation/', '@xml/')

styleable_count = {}
for p in files(res_dirs, True):
    for name in set(re.findall(r'<declare-styleable name="([^"]+)"', read(p))):
        styleable_count[name] = styleable_count.get(name, 0) + 1

compat_attrs = {}       # android_X -> format
merged_styleables = {}  # name -> {attr name: attr element}

def fix_values(p):
    tree = ET.parse(p)
    root = tree.getroot()
    for parent in list(root.iter()):
        for el in list(parent):
            tag, name = el.tag, el.get('name', '')
            if tag == 'macro':
                parent.remove(el)
            elif tag == 'id':
                el.tag = 'item'
                el.set('type', 'id')
            elif tag == 'dimen' and (el.text or '').strip().endswith('%'):
                el.tag = 'item'
                el.set('type', 'dimen')
                el.set('format', 'fraction')
            elif tag == 'attr' and parent.tag == 'declare-styleable' and name.startswith('android:'):
                if not known_attr(name[8:]):
                    compat_attrs.setdefault('android_' + name[8:], el.get('format') or ANY_FORMAT)
                    name = 'android_' + name[8:]
                el.attrib.clear()
                el.set('name', name)
                el[:] = []
            elif tag == 'style' and bad_ref(el.get('parent')):
                del el.attrib['parent']
            elif tag == 'item' and parent.tag == 'style':
                if name.startswith('android:') and not known_attr(name[8:]) or bad_ref(el.text):
                    parent.remove(el)
            elif parent is root and tag not in ('declare-styleable', 'style', 'attr') and bad_ref(el.text):
                parent.remove(el)
    for el in list(root):
        if el.tag == 'declare-styleable' and styleable_count[el.get('name')] > 1:
            attrs = merged_styleables.setdefault(el.get('name'), {})
            for a in el:
                if a.get('name') not in attrs or a.get('format') or len(a):
                    attrs[a.get('name')] = a
            root.remove(el)
    tree.write(p, encoding='utf-8', xml_declaration=True)

ATTR = re.compile(r'\sandroid:(\w+)\s*=\s*"([^"]*)"')

for p in files(res_dirs, True):
    text = read(p)
    if '@macro/' in text or '@navigation/' in text:
        write(p, expand(text))
    fix_values(p)
ids = set()
for p in files(res_dirs, False):
    text = expand(read(p))
    text = ATTR.sub(lambda m: '' if not known_attr(m.group(1)) or bad_ref(m.group(2)) else m.group(0), text)
    write(p, text)
    ids.update(re.findall(r'"@\+id/([\w.]+)"', text))

compat = os.path.join(work, 'res', 'zzz-compat', 'values')
os.makedirs(compat)
lines = [f'  <attr name="{n}" format="{f}"/>' for n, f in sorted(compat_attrs.items())]
lines += [f'  <item type="id" name="{n}"/>' for n in sorted(ids)]
defined = set()
for name, attrs in sorted(merged_styleables.items()):
    lines.append(f'  <declare-styleable name="{name}">')
    for a_name, a in attrs.items():
        if a_name in defined or a_name.startswith('android:'):
            a = ET.Element('attr', name=a_name)
        elif a.get('format') or len(a):
            defined.add(a_name)
        lines.append('    ' + ET.tostring(a, encoding='unicode').strip())
    lines.append('  </declare-styleable>')
write(os.path.join(compat, 'values.xml'), '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(lines) + '\n</resources>\n')
res_dirs.append(os.path.dirname(compat))

# ---------------------------------------------------------------- aapt
app_pkg = re.search(r'package="([^"]+)"', read(manifest)).group(1)
apk = os.path.join(work, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
       '-A', merged_assets, '-J', r_dir, '-F', apk, '--output-text-symbols', work]
for d in res_dirs:
    cmd += ['-S', d]
if subprocess.run(cmd).returncode:
    sys.exit('android-res: aapt failed (the files it names are the changed copies under ' + work + ')')

# ---------------------------------------------------------------- R classes
R_LINE = re.compile(r'^(int(?:\[\])?) (\w+) (\w+) (.*)$')
ids = {}
for line in open(os.path.join(work, 'R.txt')):
    m = R_LINE.match(line.strip())
    if m:
        ids[(m.group(2), m.group(3))] = m.group(4)
if nav_graphs:
    nav = {n: ids[('xml', n)] for n in sorted(nav_graphs)}
    ids.update((('navigation', n), v) for n, v in nav.items())
    r_java = os.path.join(r_dir, *app_pkg.split('.'), 'R.java')
    fields = ''.join(f'        public static final int {n}={v};\n' for n, v in nav.items())
    write(r_java, read(r_java).rstrip()[:-1] + f'    public static final class navigation {{\n{fields}    }}\n}}\n')

missing = 0
done = {app_pkg}
for pkg, r_txt in packages:
    if pkg in done:
        continue
    done.add(pkg)
    classes = {}
    for line in r_txt.splitlines():
        m = R_LINE.match(line.strip())
        if not m:
            continue
        kind, typ, name, _ = m.groups()
        value = ids.get((typ, name))
        if value is None:
            missing += 1
            value = '{}' if kind == 'int[]' else '0'
        classes.setdefault(typ, []).append(f'    public static final {kind} {name} = {value};')
    out_dir = os.path.join(r_dir, *pkg.split('.'))
    os.makedirs(out_dir, exist_ok=True)
    write(os.path.join(out_dir, 'R.java'), f'package {pkg};\n\npublic final class R {{\n' + ''.join(
        f'  public static final class {typ} {{\n' + '\n'.join(fields) + '\n  }\n' for typ, fields in classes.items()) + '}\n')
if missing:
    print(f'android-res: {missing} symbols named in AAR R.txt files were left out (API 30+ only); they are 0 in R')

# ---------------------------------------------------------------- Robolectric
cfg = os.path.join(test_res, 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
write(os.path.join(cfg, 'test_config.properties'),
      f'android_merged_manifest={os.path.abspath(manifest)}\n'
      f'android_merged_assets={os.path.abspath(merged_assets)}\n'
      f'android_resource_apk={os.path.abspath(apk)}\n'
      f'android_custom_package={app_pkg}\n')
