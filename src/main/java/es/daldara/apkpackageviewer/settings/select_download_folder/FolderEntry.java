/*
 * One row of the folder picker: a name, a type code that the list adapter turns into an icon and
 * fading, and the parent folder path, which is "/" unless set.
 */
package es.daldara.apkpackageviewer.settings.select_download_folder;

class FolderEntry {

    private String parentPath = "/";
    private int type;
    private String name;

    FolderEntry(int type , String name) {
        this.name = name;
        this.type= type;
    }

    String getName() {
        return name;
    }

    void setType(int type) {
        this.type = type;
    }

    void setParentPath(String path) {
        parentPath = path;
    }

    String getParentPath() {
        return parentPath;
    }

    int getType() {
        return type;
    }
}
