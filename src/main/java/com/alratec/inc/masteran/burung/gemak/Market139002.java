/*
 * Opens a store page for the path held in the Market139002_sublink resource. It picks Amazon, an
 * alternate store or Google Play by build type. Each branch passes an app link and a web fallback
 * to StoreLinks.openLink.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.widget.Toast;

public class Market139002 {
    public void runIntent(Context context) {
        String sub = context.getApplicationContext().getResources().getString(R.string.Market139002_sublink);
        if (StoreLinks.isAmazonBuild())
        {
            String productId = StoreLinks.toAmazonPath(sub);

            // An empty product id cannot form a link, so the user sees a toast instead.
            if (productId.length() > 0) {
                StoreLinks.openLink(context, "amzn://apps/" + productId, "http://www.amazon.com/gp/mas/dl/" + productId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (StoreLinks.isAlternateStoreBuild())
        {
            String storeLink = StoreLinks.getAlternateStoreLink(context, sub);

            // A null or empty alternate link does nothing, with no message.
            if (storeLink != null && !storeLink.equals("")) {
                StoreLinks.openLink(context, storeLink, storeLink);
            }
        }
        else
        {
            String webUrl = "http://play.google.com/store/" + sub;

            if (sub.startsWith("details?") || sub.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/" + sub;
            }
            StoreLinks.openLink(context, "market://" + sub, webUrl);
        }
    }
}
