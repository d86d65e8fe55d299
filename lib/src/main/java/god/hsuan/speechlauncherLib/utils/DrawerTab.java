/*
 * Holds a tab's name and an int image id, both set once by the constructor and exposed only
 * through getters.
 */
package god.hsuan.speechlauncherLib.utils;

public class DrawerTab {
    private String mTabName;
    private int mImageSrcId;

    public DrawerTab(String name, int imgId){
        this.mTabName=name;
        this.mImageSrcId=imgId;
    }

    public String getTabName(){
        return mTabName;
    }

    public int getImageSrcId(){
        return mImageSrcId;
    }
}
