package uk.co.ixnenex.innovise.servicetrac.processclasses;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each TabHost tab an empty view; the visible pages come from the ViewPager.
 */
public class cTabFactory implements TabHost.TabContentFactory {

    private final Context moContext;

    public cTabFactory(Context oContext) {
        moContext = oContext;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(moContext);
    }
}
