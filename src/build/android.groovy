// Run by gmavenplus in generate-sources: puts the AndroidX and Firebase AARs (pom.xml's android.roots and
// android.testRoots, walked here since their POMs defeat Maven's own resolution) on Maven's classpaths,
// then makes R.java and the resource APK with Debian's aapt and tells Robolectric where they are.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def fetch = { String coords ->
    system.resolveArtifact(session.repositorySession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
}
// guava's empty listenablefuture placeholder counts as the lowest version, so the real one stays
def version = { String v -> new ComparableVersion(v.contains('empty-to-avoid-conflict') ? '0' : v) }
def newer = { String a, String b -> version(a) > version(b) }

// Highest version wins; exact ranges such as [2.6.1] are read as plain versions. The closure is then taken
// again with those versions alone, so what only a superseded version needs stays out.
def descriptors = [:]
def deps = { String g, String a, String v ->
    descriptors.computeIfAbsent("$g:$a:$v") {
        def request = new ArtifactDescriptorRequest(new DefaultArtifact("$g:$a:pom:$v"), repos, null)
        system.readArtifactDescriptor(session.repositorySession, request).dependencies
                .findAll { it.scope in ['compile', 'runtime', ''] && !it.optional }
                .collect { [it.artifact.groupId, it.artifact.artifactId, it.artifact.version.replaceAll(/[\[\]()]/, '').split(',')[0]] }
    }
}
def best = [:]
def walk
walk = { String g, String a, String v ->
    if (best["$g:$a"] && !newer(v, best["$g:$a"])) return
    best["$g:$a"] = v
    deps(g, a, v).each { walk(*it) }
}
def chosen = [:]
def reach
reach = { String g, String a, String scope ->
    if (chosen["$g:$a"]) return
    chosen["$g:$a"] = [g: g, a: a, v: best["$g:$a"], scope: scope]
    deps(g, a, best["$g:$a"]).each { reach(it[0], it[1], scope) }
}
def roots = [compile: 'android.roots', test: 'android.testRoots'].collectEntries { scope, key ->
    [scope, project.properties[key].trim().split(/\s+/).collect { it.split(':') }]
}
roots.values().each { it.each { walk(*it) } }
roots.each { scope, list -> list.each { reach(it[0], it[1], scope) } }

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dir, e.name)
            if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.bytes = z.getInputStream(e).bytes }
        }
    }
}
def handler = project.artifacts.find { it.artifactId == 'junit' }.artifactHandler
def artifacts = [:]
// One version of each library, the highest, on the widest classpath that asks for it
def put = { artifact ->
    def old = artifacts[artifact.groupId + ':' + artifact.artifactId]
    if (old && !newer(artifact.version, old.version)) {
        if (artifact.scope == 'compile') old.scope = 'compile'
        return
    }
    if (old?.scope == 'compile') artifact.scope = 'compile'
    artifacts[artifact.groupId + ':' + artifact.artifactId] = artifact
}
def add = { String g, String a, String v, String scope, File file ->
    def artifact = new MavenArtifact(g, a, v, scope, 'jar', null, handler)
    artifact.file = file
    put(artifact)
}
def libraries = []
// An AAR gives its classes.jar and libs/*.jar; its res, R.txt and manifest go to aapt
def addAar = { String g, String a, String v, String scope, File aar ->
    def dir = new File(target, "aar/$a-$v")
    if (!dir.exists()) {
        unzip(aar, dir)
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
    }
    add(g, a, v, scope, new File(dir, 'classes.jar'))
    new File(dir, 'libs').listFiles()?.each { add(g, "$a-${it.name}", v, scope, it) }
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) libraries << dir
}
project.artifacts.each {
    if (it.type == 'aar') addAar(it.groupId, it.artifactId, it.version, it.scope, it.file)
    else put(it)
}
chosen.values().each { d ->
    def packaging = (fetch("$d.g:$d.a:pom:$d.v").text =~ /<packaging>([^<]*)</).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'aar') addAar(d.g, d.a, d.v, d.scope, fetch("$d.g:$d.a:aar:$d.v"))
    else if (packaging != 'pom') add(d.g, d.a, d.v, d.scope, fetch("$d.g:$d.a:jar:$d.v"))
}
project.resolvedArtifacts = artifacts.values() as LinkedHashSet

def run = { List cmd ->
    def process = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
    def output = process.inputStream.text
    if (process.waitFor() != 0) throw new IllegalStateException("failed: $cmd\n$output")
}
// Debian's framework-res.apk is API 29: the few newer framework attrs the libraries use, with their real ids
def extra = new File(target, 'android-attrs')
new File(extra, 'res/values').mkdirs()
new File(extra, 'AndroidManifest.xml').text = '<manifest package="android"/>'
new File(extra, 'res/values/public.xml').text = '<resources>' + [lStar: ['float', '0x01010647'],
        windowSplashScreenBackground: ['color', '0x0101062c'], windowSplashScreenAnimatedIcon: ['reference', '0x0101062d'],
        windowSplashScreenAnimationDuration: ['integer', '0x0101062e'], windowSplashScreenIconBackgroundColor: ['color', '0x01010630']]
        .collect { name, t -> "<attr name=\"$name\" format=\"${t[0]}\"/><public type=\"attr\" name=\"$name\" id=\"${t[1]}\"/>" }
        .join('') + '</resources>'
run(['aapt', 'package', '-f', '-x', '-M', "$extra/AndroidManifest.xml", '-S', "$extra/res", '-F', "$target/android-attrs.apk"])

def main = new File(project.basedir, 'src/main')
def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def packages = libraries.collect { (new File(it, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }.unique()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', "$main/AndroidManifest.xml", '-S', "$main/res"]
libraries.each { if (new File(it, 'res').exists()) cmd += ['-S', "$it/res"] }
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-I', "$target/android-attrs.apk",
        '--extra-packages', packages.join(':'), '-J', generated, '-F', "$target/resources.ap_"]
run(cmd)
project.addCompileSourceRoot(generated.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=$main/AndroidManifest.xml\nandroid_resource_apk=$target/resources.ap_\n" +
        'android_custom_package=com.lordelix\n'
