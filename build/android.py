#!/usr/bin/env python3
"""The Android part of the Maven build (what the Android Gradle plugin would do), run by exec-maven-plugin:
unpacks the AARs onto the class path, makes R and the resource package with Debian's aapt, generates the
ViewBinding classes from src/main/res/layout and writes Robolectric's test_config.properties.
Usage: python3 build/android.py <target dir>"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
BINDING_PACKAGE = 'com.welbera.androidiptv.databinding'
R_PACKAGE = 'com.phtvqd.qd'

target = os.path.abspath(sys.argv[1])
project = os.path.dirname(target)
manifest = os.path.join(project, 'src/main/AndroidManifest.xml')
res = os.path.join(project, 'src/main/res')


def unpack_aars():
    """Each AAR into target/aar/<name>, its classes.jar (and libs/*.jar) into target/classes.
    Returns the (res dir, manifest package) of each AAR."""
    classes = os.path.join(target, 'classes')
    out = []
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        into = os.path.join(target, 'aar', name)
        if not os.path.isdir(into):
            with zipfile.ZipFile(aar) as z:
                z.extractall(into)
            for jar in [os.path.join(into, 'classes.jar')] + glob.glob(os.path.join(into, 'libs', '*.jar')):
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist()
                                              if not n.startswith('META-INF/') or n.endswith('.kotlin_module')])
            patch_resources(os.path.join(into, 'res'))
        package = ET.parse(os.path.join(into, 'AndroidManifest.xml')).getroot().get('package')
        library_res = os.path.join(into, 'res')
        out.append((library_res if os.path.isdir(library_res) and os.listdir(library_res) else None, package))
    return out


def patch_resources(folder):
    """What aapt 1 cannot read in newer libraries' resources: <id/>, redefined android attrs with a format,
    android:lStar, macros (replaced by their values) and references to ids that another file defines."""
    for newer in glob.glob(os.path.join(folder, '*-v[3-9][0-9]')):
        shutil.rmtree(newer)  # resources for API 30 and above name what the API 29 framework lacks
    macros = {}
    for path in glob.glob(os.path.join(folder, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    while any(v.startswith('@macro/') for v in macros.values()):
        macros = {k: macros.get(v[7:], v) if v.startswith('@macro/') else v for k, v in macros.items()}
    for path in glob.glob(os.path.join(folder, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
        # android:lStar is newer than that framework: an app attr of the same field name (R.styleable.X_android_lStar)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', new)
        new = re.sub(r'<item name="android:lStar">[^<]*</item>', '', new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        new = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        if '/layout' in os.path.dirname(path):
            new = re.sub(r'="@id/', '="@+id/', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def run_aapt(libraries):
    r_dir = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(r_dir, exist_ok=True)
    packages = sorted({p for _, p in libraries if p and p != R_PACKAGE})
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', manifest, '-S', res]
    for folder, _ in libraries:
        if folder:
            command += ['-S', folder]
    command += ['-A', os.path.join(project, 'src/main/assets'), '-I', FRAMEWORK, '-J', r_dir, '--extra-packages', ':'.join(packages),
                '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(command, check=True)


def camel(name):
    parts = name.split('_')
    return parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])


def view_class(element):
    tag = element.get('class') if element.tag == 'view' else element.tag
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def binding_name(layout):
    return ''.join(p[:1].upper() + p[1:] for p in layout.split('_')) + 'Binding'


def generate_bindings():
    out = os.path.join(target, 'generated-sources', 'viewbinding', *BINDING_PACKAGE.split('.'))
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    for path in sorted(glob.glob(os.path.join(res, 'layout', '*.xml'))):
        layout = os.path.basename(path)[:-4]
        root = ET.parse(path).getroot()
        if root.get(TOOLS + 'viewBindingIgnore') == 'true':
            continue
        merge = root.tag == 'merge'
        root_type = 'android.view.View' if merge else view_class(root)
        fields = []  # (type, name, expression)
        for element in root.iter():
            view_id = element.get(ANDROID + 'id')
            if not view_id or not view_id.startswith('@+id/') or element.tag in ('fragment', 'merge'):
                continue
            rid = view_id[5:]
            if element.tag == 'include':
                included = binding_name(element.get('layout').split('/')[-1])
                fields.append((included, camel(rid), '%s.bind(find(rootView, R.id.%s))' % (included, rid)))
            elif element is root:
                fields.append((root_type, camel(rid), '(%s) rootView' % root_type))
            else:
                fields.append((view_class(element), camel(rid), 'find(rootView, R.id.%s)' % rid))
        name = binding_name(layout)
        lines = ['// Generated by build/android.py from res/layout/%s.xml' % os.path.basename(path),
                 'package %s;' % BINDING_PACKAGE, '',
                 'import android.view.LayoutInflater;', 'import android.view.View;', 'import android.view.ViewGroup;',
                 'import com.phtvqd.qd.R;', '',
                 'public final class %s implements androidx.viewbinding.ViewBinding {' % name,
                 '    private final %s rootView;' % root_type]
        lines += ['    public final %s %s;' % (t, n) for t, n, _ in fields]
        lines += ['',
                  '    private %s(%s) {' % (name, ', '.join(['%s rootView' % root_type] + ['%s %s' % (t, n) for t, n, _ in fields])),
                  '        this.rootView = rootView;']
        lines += ['        this.%s = %s;' % (n, n) for _, n, _ in fields]
        lines += ['    }', '',
                  '    @Override', '    public %s getRoot() {' % root_type, '        return rootView;', '    }', '']
        if merge:
            lines += ['    public static %s inflate(LayoutInflater inflater, ViewGroup parent) {' % name,
                      '        inflater.inflate(R.layout.%s, parent);' % layout,
                      '        return bind(parent);', '    }', '']
        else:
            lines += ['    public static %s inflate(LayoutInflater inflater) {' % name,
                      '        return inflate(inflater, null, false);', '    }', '',
                      '    public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {' % name,
                      '        View root = inflater.inflate(R.layout.%s, parent, false);' % layout,
                      '        if (attachToParent) parent.addView(root);',
                      '        return bind(root);', '    }', '']
        lines += ['    public static %s bind(View rootView) {' % name,
                  '        return new %s(%s);' % (name, ', '.join(['(%s) rootView' % root_type] + [e for _, _, e in fields])),
                  '    }', '',
                  '    @SuppressWarnings("unchecked")',
                  '    private static <T extends View> T find(View rootView, int id) {',
                  '        View view = rootView.findViewById(id);',
                  '        if (view == null) throw new NullPointerException("Missing required view with ID: "'
                  ' + rootView.getResources().getResourceName(id));',
                  '        return (T) view;', '    }', '}', '']
        with open(os.path.join(out, name + '.java'), 'w', encoding='utf-8') as f:
            f.write('\n'.join(lines))


def robolectric_config():
    folder = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, os.path.join(target, 'resources.ap_'), R_PACKAGE))


libraries = unpack_aars()
run_aapt(libraries)
generate_bindings()
robolectric_config()
