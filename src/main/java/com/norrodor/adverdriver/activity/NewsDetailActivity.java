/*
 * Shows one news item that arrives as a parcelable "news" extra. The publish date and header go
 * into text views, the HTML body goes into a WebView, and the header also becomes the window
 * title. The same populate path runs at creation and whenever a new intent reaches an existing
 * instance. The WebView is torn down when the activity is destroyed.
 */
package com.norrodor.adverdriver.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrodor.adverdriver.R;
import com.norrodor.adverdriver.datalayer.entity.News;

public class NewsDetailActivity extends AbstractActivity {

    WebView webView;

    @Override
    public void onCreate(Bundle saveInstanse) {
        super.onCreate(saveInstanse);
        setContentView(R.layout.news_detail);
        webView = (WebView)findViewById(R.id.webView);
        // A transparent background lets the layout behind show through the loaded HTML.
        webView.setBackgroundColor(Color.TRANSPARENT);

        populate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        populate(intent);
    }

    /**
     * Заполняет данными из Intent
     * @param intent
     */
    public void populate(Intent intent) {
        // If the extra is missing, this fails fast with IllegalArgumentException instead of
        // rendering an empty screen.
        News news = intent.getParcelableExtra("news");
        if (news == null) {
            throw new IllegalArgumentException("Intent no has news extras");
        }
        populate(news);
    }

    public void populate(News news) {
        TextView publishDate = (TextView)findViewById(R.id.publishDate);
        TextView header = (TextView)findViewById(R.id.header);

        publishDate.setText("Опубликовано: " + news.getPublishDate());
        header.setText(news.header);

        // The base URL and history URL are null, and the body is given to the WebView as UTF-8
        // HTML.
        webView.loadDataWithBaseURL(null, news.text, "text/html", "utf-8", null);

        setTitle(news.header);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRez = super.onCreateOptionsMenu(menu);

        // The refresh action is hidden because the content comes only from the intent.
        hideActionElement(menu, R.id.action_refresh);

        return bRez;
    }

    @Override
    public void onDestroy() {
        if (webView != null){
            webView.removeAllViewsInLayout();
            webView.destroy();
        }

        super.onDestroy();
    }
}
