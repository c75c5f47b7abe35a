// Stand-in for the platform's hidden install callback, which SDK 35 no longer has.
// ApkSilentInstaller hands it to PackageManager.installPackage (found by reflection); the
// package manager calls packageInstalled once the install has finished.
package android.content.pm;

oneway interface IPackageInstallObserver {
    void packageInstalled(in String packageName, int returnCode);
}
