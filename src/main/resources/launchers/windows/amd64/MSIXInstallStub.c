/*
 * The update-check stub placed at the root of MSIX packages. The packager writes each value over its token (the token
 * plus 1024 bytes of room, NUL-terminated). It asks App Installer to update the app from the download site, then starts
 * the app: the executable beside this one if there is one, else the app's launch URI.
 */
#include <windows.h>
#include <shellapi.h>

#define SLOT(token) (sizeof(token) + 1024)

static volatile char downloadUriBase[SLOT("DOWNLOAD_URI_BASE")] = "DOWNLOAD_URI_BASE";
static volatile char appInstallerPath[SLOT("APPINSTALLER_PATH")] = "APPINSTALLER_PATH";
static volatile char launchUri[SLOT("LAUNCH_URI")] = "LAUNCH_URI";
static volatile char appExecutable[SLOT("APP_EXECUTABLE")] = "APP_EXECUTABLE";

int WINAPI WinMain(HINSTANCE instance, HINSTANCE previous, LPSTR commandLine, int show) {
    char source[4096];
    wsprintfA(source, "ms-appinstaller:?source=%s%s", (const char *) downloadUriBase, (const char *) appInstallerPath);
    ShellExecuteA(NULL, "open", source, NULL, NULL, SW_SHOWNORMAL);

    char path[MAX_PATH * 2];
    DWORD length = GetModuleFileNameA(NULL, path, MAX_PATH);
    while (length > 0 && path[length - 1] != '\\') length--;
    path[length] = 0;
    lstrcatA(path, (const char *) appExecutable);
    if (GetFileAttributesA(path) != INVALID_FILE_ATTRIBUTES)
        ShellExecuteA(NULL, "open", path, commandLine, NULL, SW_SHOWNORMAL);
    else
        ShellExecuteA(NULL, "open", (const char *) launchUri, NULL, NULL, SW_SHOWNORMAL);
    return 0;
}
