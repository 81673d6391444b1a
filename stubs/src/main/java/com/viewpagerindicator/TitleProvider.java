// Stand-in for ViewPagerIndicator (com.viewpagerindicator, served only as an apklib): a pager
// adapter that names its pages.
package com.viewpagerindicator;

public interface TitleProvider {

    String getTitle(int position);
}
