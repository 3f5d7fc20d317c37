/*
 * Builds the mall home screen entirely in code and appends its sections, in order, to the homeRoot
 * container: a dark header, a floating search pill, a scrolling coupon strip, a promo banner with
 * page dots, a category grid card, a dark flash-sale card with countdown boxes, and a two-column
 * product grid. The constructor builds the fixed layout, keeps references to the containers that
 * are filled later, posts two TickerTask objects to the main-thread handler, and starts network
 * requests with DataCallback objects tagged 0, 1 and 2. The static bindCategories and
 * renderProducts clear their containers and rebuild them from data, so repeated calls replace the
 * old content instead of adding to it. renderProducts draws from the shared products list, which
 * this file only reads.
 */
package app.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.R;
import top.solnevan.mall.SearchActivity;

/**
 * 首页：顶部英雄区 + 搜索 + 领券 + Banner + 分类宫格 + 限时秒杀 + 商品瀑布流。
 */
public final class HomePage {
    /**
     * Title and subtitle pairs for the banner; the constructor shows row 0 in bannerTitle and
     * bannerSubtitle. The banner draws three dots, the same as the number of rows here.
     */
    public static final String[][] promoTexts = {
            {"严选好物 · 会员更省", "金卡 95 折 · 黑卡 9 折，下单自动抵扣"},
            {"正品行货 · 假一赔十", "官方售后 · 七天无理由 · 极速发货"},
            {"新人专享礼包", "领券下单立减，积分还能再抵"}
    };
    /**
     * Indexed by grid column (i % 5) in bindCategories, so it needs at least five entries while
     * the grid uses five columns.
     */
    public static final int[] quickBackgrounds = {R.drawable.bg_quick_g1, R.drawable.bg_quick_g2, R.drawable.bg_quick_g3, R.drawable.bg_quick_g4, R.drawable.bg_quick_g5};
    /**
     * Icons for real categories (positive id), chosen by i % 6 so they repeat in a cycle when
     * there are more items than icons.
     */
    public static final int[] quickIcons = {R.drawable.ic_grid, R.drawable.ic_gift, R.drawable.ic_truck, R.drawable.ic_shield, R.drawable.ic_star, R.drawable.ic_wallet};
    /**
     * loadData sets this to true and stamps lastLoadTime with the wall-clock millis before it
     * sends its requests.
     */
    public boolean loaded;
    public int pageIndex;
    public long lastLoadTime;
    /**
     * Bound to the main looper, so posted TickerTask runnables always run on the UI thread, whatever
     * thread posts them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Product objects read by renderProducts, which shows every entry in the grid and the first
     * six in the flash row.
     */
    public final ArrayList<JSONObject> products = new ArrayList<>();
    public final Activity activity;
    public final LinearLayout root;
    /**
     * The horizontal line inside the coupon scroller; the constructor gives it only the title
     * child, so later entries follow the title.
     */
    public final LinearLayout couponRow;
    public final TextView bannerTitle;
    public final TextView bannerSubtitle;
    public final LinearLayout bannerDots;
    /**
     * Vertical container that bindCategories empties and refills with rows of five items.
     */
    public LinearLayout categoryGrid;
    /**
     * The three countdown boxes are built by createCountdownBox, so each starts out showing "00".
     */
    public final TextView hourBox;
    public final TextView minuteBox;
    public final TextView secondBox;
    /**
     * Child of a horizontal scroller inside the flash card; renderProducts clears it and adds up
     * to six cards.
     */
    public LinearLayout flashRow;
    /**
     * Vertical list of two-card rows built by renderProducts, with a 12dp side margin that the
     * column-width math relies on.
     */
    public final LinearLayout productGrid;

    /**
     * rootView must be a ScrollView that contains a LinearLayout with id homeRoot. Sections appear
     * in the order they are added here. The handler tasks and requests start last, after every
     * final field they might touch has been assigned.
     */
    public HomePage(Activity host, View rootView) {
        this.activity = host;
        this.root = rootView.findViewById(R.id.homeRoot);

        ((ScrollView) rootView).setVerticalScrollBarEnabled(false);

        // 顶部深色英雄区
        LinearLayout hero = new LinearLayout(host);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackgroundResource(R.drawable.bg_hero_ink);
        // The 30dp bottom padding is larger than the sides to leave room for the search pill,
        // which overlaps the header by 22dp.
        hero.setPadding(dpToPx(18), dpToPx(16), dpToPx(16), dpToPx(30));

        LinearLayout bar = new LinearLayout(host);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout heroText = new LinearLayout(host);
        heroText.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all leftover width, which pushes the
        // service button to the right edge.
        bar.addView(heroText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView title = createText("优选小铺", 20.5f, Color.WHITE);
        title.setLetterSpacing(0.06f);
        title.getPaint().setFakeBoldText(true);
        heroText.addView(title);
        TextView promoSub = createText("严选正品 · 极速发货 · 售后无忧", 10.5f, 0xFFBFA98A);
        promoSub.setPadding(0, dpToPx(4), 0, 0);
        promoSub.setLetterSpacing(0.04f);
        heroText.addView(promoSub);

        // 客服入口：深色圆形按钮
        FrameLayout serviceButton = new FrameLayout(host);
        serviceButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
        serviceButton.setBackgroundResource(R.drawable.bg_circle_dark);
        ImageView chat = new ImageView(host);
        FrameLayout.LayoutParams chatLp = new FrameLayout.LayoutParams(dpToPx(21), dpToPx(21));
        chatLp.gravity = Gravity.CENTER;
        chat.setLayoutParams(chatLp);
        chat.setImageResource(R.drawable.ic_chat);
        chat.setColorFilter(Color.WHITE);
        serviceButton.addView(chat);
        // Click tag 0 belongs to the service button; each tag passed to NavClickListener here
        // marks a different tap source.
        serviceButton.setOnClickListener(new NavClickListener(this, 0));
        serviceButton.setOnTouchListener(new TouchScaleListener(1));
        bar.addView(serviceButton);
        hero.addView(bar);

        // 三个卖点标签
        LinearLayout trust = new LinearLayout(host);
        trust.setPadding(0, dpToPx(14), 0, 0);
        String[] labels = {"正品保障", "七天退换", "专属客服"};
        for (int i = 0; i < labels.length; i++) {
            TextView chip = createText("· " + labels[i], 10f, 0xFF8E8B85);
            // Only chips after the first get a 16dp left padding, so the row starts flush with the
            // header text.
            if (i > 0) chip.setPadding(dpToPx(16), 0, 0, 0);
            trust.addView(chip);
        }
        hero.addView(trust);
        root.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 搜索框：悬浮卡片，负上边距叠到英雄区之上
        LinearLayout search = new LinearLayout(host);
        search.setBackgroundResource(R.drawable.bg_search_pill);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(dpToPx(14), 0, dpToPx(4), 0);
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(44));
        searchLp.leftMargin = searchLp.rightMargin = dpToPx(16);
        // A negative margin of 22dp, half the pill's 44dp height, makes the pill straddle the
        // header's bottom edge. The elevation draws it above the header it overlaps.
        searchLp.topMargin = -dpToPx(22);
        search.setElevation(dpToPx(5));

        ImageView searchIcon = new ImageView(host);
        searchIcon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(16), dpToPx(16)));
        searchIcon.setImageResource(R.drawable.ic_search);
        searchIcon.setColorFilter(0xFFC79A4B);
        search.addView(searchIcon);

        EditText searchInput = new EditText(host);
        searchInput.setHint("搜索商品 / 卡密 / 分类");
        searchInput.setTextSize(13f);
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setPadding(dpToPx(9), 0, 0, 0);
        searchInput.setTextColor(0xFF1B1D21);
        searchInput.setHintTextColor(0xFFA5A29C);
        search.addView(searchInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // 输入框不可聚焦/点击，点击交给胶囊与输入框各自的监听
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);
        searchInput.setClickable(false);
        search.setOnClickListener(new NavClickListener(this, 1));
        // Setting a click listener makes a view clickable again, so taps on the text area reach
        // this tag-2 listener instead of the pill's tag-1 listener.
        searchInput.setOnClickListener(new NavClickListener(this, 2));
        // The editor-action listener keeps the input itself, so it can read the current text when
        // an action fires.
        searchInput.setOnEditorActionListener(new QueryEditorListener(this, searchInput));

        TextView searchButton = new TextView(host);
        searchButton.setText("搜索");
        searchButton.setTextSize(12.5f);
        searchButton.setTextColor(Color.WHITE);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setBackgroundResource(R.drawable.bg_btn_primary);
        searchButton.getPaint().setFakeBoldText(true);
        searchButton.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(62), dpToPx(32)));
        // ActionClickListener holds the input and tag 4, so the button can act on whatever text the
        // input holds.
        searchButton.setOnClickListener(new ActionClickListener(this, searchInput, 4));
        searchButton.setOnTouchListener(new TouchScaleListener(1));
        search.addView(searchButton);
        root.addView(search, searchLp);

        // 领券横向滚动行
        HorizontalScrollView quickScroll = new HorizontalScrollView(host);
        quickScroll.setHorizontalScrollBarEnabled(false);
        // Without clipping to padding, cards scroll into the 16dp side padding instead of being
        // cut off at it.
        quickScroll.setClipToPadding(false);
        quickScroll.setPadding(dpToPx(16), dpToPx(2), dpToPx(16), 0);
        LinearLayout couponLine = new LinearLayout(host);
        couponLine.setOrientation(LinearLayout.HORIZONTAL);
        quickScroll.addView(couponLine);
        LinearLayout.LayoutParams quickLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        quickLp.topMargin = dpToPx(12);
        root.addView(quickScroll, quickLp);
        TextView couponTitle = createText("领券中心 ›", 11f, 0xFFC79A4B);
        couponTitle.setPadding(dpToPx(4), dpToPx(4), 0, 0);
        couponTitle.setOnClickListener(new NavClickListener(this, 3));
        couponLine.addView(couponTitle);
        // The field keeps this line so more views can be added next to the title after the
        // constructor returns.
        couponRow = couponLine;

        // 促销横幅
        FrameLayout bannerWrap = new FrameLayout(host);
        bannerWrap.setBackgroundResource(R.drawable.bg_banner4);
        LinearLayout.LayoutParams bannerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(152));
        bannerLp.leftMargin = bannerLp.rightMargin = dpToPx(14);
        bannerLp.topMargin = dpToPx(14);
        bannerWrap.setLayoutParams(bannerLp);
        // Clips the center-cropped image to the outline of the banner background drawable, so the
        // image keeps that drawable's shape.
        bannerWrap.setClipToOutline(true);
        bannerWrap.setOnTouchListener(new TouchScaleListener(1));
        bannerWrap.setOnClickListener(new NavClickListener(this, 4));
        ImageView promoImage = new ImageView(host);
        promoImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        promoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        promoImage.setImageResource(R.drawable.home_banner4);
        bannerWrap.addView(promoImage);
        LinearLayout bannerText = new LinearLayout(host);
        bannerText.setOrientation(LinearLayout.VERTICAL);
        bannerText.setPadding(dpToPx(18), dpToPx(24), dpToPx(18), dpToPx(16));
        bannerText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // It starts with promoTexts row 0, and its size is fixed here.
        bannerTitle = createText(promoTexts[0][0], 18f, 0xFF2B2118);
        bannerTitle.getPaint().setFakeBoldText(true);
        bannerTitle.setLetterSpacing(0.03f);
        bannerText.addView(bannerTitle);
        bannerSubtitle = createText(promoTexts[0][1], 11f, 0xFF6F6455);
        bannerSubtitle.setPadding(0, dpToPx(5), 0, 0);
        bannerText.addView(bannerSubtitle);
        TextView bannerButton = createText("立即选购", 11.5f, 0xFF3B2A16);
        bannerButton.setGravity(Gravity.CENTER);
        bannerButton.setBackgroundResource(R.drawable.bg_gold_pill);
        bannerButton.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(dpToPx(84), dpToPx(30));
        buttonLp.topMargin = dpToPx(14);
        bannerText.addView(bannerButton, buttonLp);
        bannerWrap.addView(bannerText);
        bannerDots = new LinearLayout(host);
        bannerDots.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams dotsLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dotsLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        dotsLp.rightMargin = dpToPx(14);
        dotsLp.bottomMargin = dpToPx(12);
        bannerWrap.addView(bannerDots, dotsLp);
        // 三个指示点，第一个为当前页
        bannerDots.removeAllViews();
        // Dot 0 is 14dp wide and fully opaque, and the others are 5dp wide with 0x55 alpha (85 of
        // 255, about 33%). All dots are 4dp tall with 4dp left spacing.
        for (int i = 0; i < 3; i++) {
            View dot = new View(host);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dpToPx(i == 0 ? 14 : 5), dpToPx(4));
            dotLp.leftMargin = dpToPx(4);
            dot.setLayoutParams(dotLp);
            dot.setBackgroundColor(i == 0 ? 0xFF3B2A16 : 0x553B2A16);
            bannerDots.addView(dot);
        }
        root.addView(bannerWrap);
        AppUtils.animateIn(bannerWrap, 40);
        // 4.2 秒后启动横幅定时任务
        mainHandler.postDelayed(new TickerTask(this, 1), 4200L);

        // 分类宫格卡片
        LinearLayout categoryFrame = new LinearLayout(host);
        categoryFrame.setOrientation(LinearLayout.VERTICAL);
        categoryFrame.setBackgroundResource(R.drawable.bg_card);
        categoryFrame.setPadding(dpToPx(6), dpToPx(16), dpToPx(6), dpToPx(8));
        LinearLayout.LayoutParams categoryFrameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        categoryFrameLp.leftMargin = categoryFrameLp.rightMargin = dpToPx(14);
        categoryFrameLp.topMargin = dpToPx(14);
        categoryFrame.setLayoutParams(categoryFrameLp);

        categoryGrid = new LinearLayout(host);
        categoryGrid.setOrientation(LinearLayout.VERTICAL);
        categoryFrame.addView(categoryGrid);
        root.addView(categoryFrame);

        // 限时秒杀
        LinearLayout flash = new LinearLayout(host);
        flash.setOrientation(LinearLayout.VERTICAL);
        flash.setBackgroundResource(R.drawable.bg_dark_card);
        // The right padding is 0 so the flash cards can scroll to the card's edge. The header and
        // the scroller each add their own 16dp right padding.
        flash.setPadding(dpToPx(16), dpToPx(14), dpToPx(0), dpToPx(14));
        LinearLayout.LayoutParams flashLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flashLp.leftMargin = flashLp.rightMargin = dpToPx(14);
        flashLp.topMargin = dpToPx(14);
        flash.setLayoutParams(flashLp);

        LinearLayout flashHead = new LinearLayout(host);
        flashHead.setGravity(Gravity.CENTER_VERTICAL);
        flashHead.setPadding(0, 0, dpToPx(16), 0);
        TextView flashTitle = createText("限时秒杀", 15.5f, Color.WHITE);
        flashTitle.getPaint().setFakeBoldText(true);
        flashHead.addView(flashTitle);
        LinearLayout countdown = new LinearLayout(host);
        countdown.setPadding(dpToPx(8), 0, 0, 0);
        hourBox = createCountdownBox();
        minuteBox = createCountdownBox();
        secondBox = createCountdownBox();
        countdown.addView(hourBox);
        countdown.addView(createText(":", 11f, 0xFFC79A4B));
        countdown.addView(minuteBox);
        countdown.addView(createText(":", 11f, 0xFFC79A4B));
        countdown.addView(secondBox);
        flashHead.addView(countdown);
        TextView flashHint = createText("今日 24:00 结束", 9.5f, 0xFF8E8779);
        // Zero width with weight 1 makes the hint fill the rest of the header, and right gravity
        // pins its text to the card edge.
        flashHint.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        flashHint.setGravity(Gravity.RIGHT);
        flashHead.addView(flashHint);
        flash.addView(flashHead);

        HorizontalScrollView flashScroll = new HorizontalScrollView(host);
        flashScroll.setHorizontalScrollBarEnabled(false);
        flashScroll.setPadding(0, dpToPx(12), dpToPx(16), 0);
        flashScroll.setClipToPadding(false);
        flashRow = new LinearLayout(host);
        flashRow.setOrientation(LinearLayout.HORIZONTAL);
        flashScroll.addView(flashRow);
        flash.addView(flashScroll);
        root.addView(flash);

        // 推荐头部
        LinearLayout recommendHead = new LinearLayout(host);
        recommendHead.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams clLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clLp.leftMargin = clLp.rightMargin = dpToPx(16);
        clLp.topMargin = dpToPx(20);
        recommendHead.setLayoutParams(clLp);
        View recommendAccent = new View(host);
        recommendAccent.setBackgroundColor(0xFFE8461E);
        recommendHead.addView(recommendAccent, new LinearLayout.LayoutParams(dpToPx(3), dpToPx(15)));
        TextView recommendTitle = createText("为你推荐", 17f, 0xFF1B1D21);
        recommendTitle.getPaint().setFakeBoldText(true);
        recommendTitle.setPadding(dpToPx(8), 0, 0, 0);
        recommendHead.addView(recommendTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        recommendHead.addView(createText("正品 · 30 天售后", 10f, 0xFFA5A29C));
        root.addView(recommendHead);

        productGrid = new LinearLayout(host);
        productGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gridLp.leftMargin = gridLp.rightMargin = dpToPx(12);
        gridLp.topMargin = dpToPx(8);
        root.addView(productGrid, gridLp);

        // post adds TickerTask tag 0 to the main queue, so it runs only after the current message,
        // this constructor included, has finished. The coupon request (tag 2) and loadData's
        // requests (tags 0 and 1) follow.
        mainHandler.post(new TickerTask(this, 0));
        ApiClient.get("coupon/list", new DataCallback(this, 2));
        loadData();
    }

    /**
     * An empty keyword opens the search screen without a "kw" extra. A null keyword throws at
     * length() before any Intent is started.
     */
    public static void openSearch(HomePage page, String keyword) {
        Activity activity = page.activity;
        Intent intent = new Intent(activity, SearchActivity.class);
        if (keyword.length() > 0) intent.putExtra("kw", keyword);
        activity.startActivity(intent);
    }

    /**
     * Collects up to six categories, then appends fixed shortcuts with ids -1 to -4 until there
     * are ten items, and lays them out five per row. For example, 3 categories plus 4 shortcuts
     * gives 7 items: a row of five and a row of two. With six or more categories there are exactly
     * two full rows, and with none there is one row of four shortcuts.
     */
    public static void bindCategories(HomePage page, JSONArray categories) {
        page.categoryGrid.removeAllViews();
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<Integer> ids = new ArrayList<>();
        // The loop stops at six labels even if the array has more entries. optJSONObject yields
        // null for non-object entries, and those are skipped without using up a slot.
        for (int i = 0; i < categories.length() && labels.size() < 6; i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            labels.add(category.optString("name"));
            ids.add(category.optInt("id"));
        }
        // 固定入口补足到 10 个，用负数 id 区分
        String[] quickLabels = {"领券中心", "签到有礼", "会员中心", "在线客服"};
        int[] quickIconsLocal = {R.drawable.ic_wallet, R.drawable.ic_gift, R.drawable.ic_star, R.drawable.ic_headset};
        for (int i = 0; i < quickLabels.length && labels.size() < 10; i++) {
            labels.add(quickLabels[i]);
            // The shortcut at quickLabels index k gets id -(k+1), so the icon lookup below
            // recovers k as -id - 1 (id -3 gives index 2).
            ids.add(-(i + 1));
        }
        LinearLayout quickRow = null;
        for (int i = 0; i < labels.size(); i++) {
            // Column 0 opens a new row. Every row after the first gets a 12dp top margin.
            int column = i % 5;
            Activity activity = page.activity;
            if (column == 0) {
                quickRow = new LinearLayout(activity);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLp.topMargin = page.dpToPx(i == 0 ? 0 : 12);
                quickRow.setLayoutParams(rowLp);
                page.categoryGrid.addView(quickRow);
            }
            final int id = ids.get(i);
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            // Zero width with weight 1 splits each row equally among its items, so in a short last
            // row of two, each item takes half the width.
            quickRow.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            FrameLayout quickButton = new FrameLayout(activity);
            // The background depends on the column, so items stacked in the same column share a
            // background across rows.
            quickButton.setBackgroundResource(quickBackgrounds[column]);
            item.addView(quickButton, new LinearLayout.LayoutParams(page.dpToPx(42), page.dpToPx(42)));
            ImageView quickIcon = new ImageView(activity);
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(page.dpToPx(21), page.dpToPx(21));
            iconLp.gravity = Gravity.CENTER;
            quickIcon.setLayoutParams(iconLp);
            // A real category at i = 7 takes quickIcons[7 % 6] = quickIcons[1]. Shortcut id -2
            // takes quickIconsLocal[1].
            quickIcon.setImageResource(id > 0 ? quickIcons[i % quickIcons.length] : quickIconsLocal[-id - 1]);
            quickIcon.setColorFilter(Color.WHITE);
            quickButton.addView(quickIcon);

            TextView quickLabel = page.createText(labels.get(i), 10.5f, 0xFF3A3833);
            quickLabel.setSingleLine(true);
            quickLabel.setEllipsize(TextUtils.TruncateAt.END);
            quickLabel.setPadding(0, page.dpToPx(6), 0, 0);
            item.addView(quickLabel);
            // Each listener gets the item's id, which is negative for shortcuts, plus the whole
            // label list and tag 1.
            item.setOnClickListener(new ChoiceClickListener(page, id, labels, 1));
            item.setOnTouchListener(new TouchScaleListener(1));
        }
    }

    /**
     * Clears and rebuilds the two-column grid from every product, then rebuilds the flash row from
     * the first six. Call it on the main thread after products is filled; an empty list leaves
     * both containers empty.
     */
    public static void renderProducts(HomePage page) {
        Activity activity = page.activity;
        ArrayList<JSONObject> products = page.products;
        page.productGrid.removeAllViews();
        LinearLayout productRow = null;
        // Screen width minus the 24dp of grid side margins and the 10dp gap between cards, halved
        // with integer division. On a 1080px screen at density 3, (1080 - 72 - 30) / 2 = 489px. It
        // is used as the image height, so images come out square.
        int columnWidth = (activity.getResources().getDisplayMetrics().widthPixels - page.dpToPx(24) - page.dpToPx(10)) / 2;
        for (int i = 0; i < products.size(); i++) {
            // Each even index opens a new row. With an odd count, the last card is alone, and its
            // weight makes it span the full row while its image height stays columnWidth.
            if (i % 2 == 0) {
                productRow = new LinearLayout(activity);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) rowLp.topMargin = page.dpToPx(10);
                productRow.setLayoutParams(rowLp);
                page.productGrid.addView(productRow);
            }
            JSONObject product = products.get(i);
            LinearLayout productCard = new LinearLayout(activity);
            productCard.setOrientation(LinearLayout.VERTICAL);
            productCard.setBackgroundResource(R.drawable.bg_card);
            productCard.setPadding(0, 0, 0, page.dpToPx(12));
            ImageView productImage = new ImageView(activity);
            productImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, columnWidth));
            productImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            productImage.setBackgroundColor(0xFFEDE7DE);
            ImageLoader.loadImage(productImage, product.optString("cover"));
            productCard.addView(productImage);
            LinearLayout productBody = new LinearLayout(activity);
            productBody.setOrientation(LinearLayout.VERTICAL);
            productBody.setPadding(page.dpToPx(11), page.dpToPx(9), page.dpToPx(11), 0);
            productCard.addView(productBody);
            TextView productTitle = page.createText(product.optString("title"), 13f, 0xFF1B1D21);
            productTitle.setMaxLines(2);
            productTitle.setLineSpacing(page.dpToPx(2), 1f);
            productTitle.setEllipsize(TextUtils.TruncateAt.END);
            productBody.addView(productTitle);
            LinearLayout ratingRow = new LinearLayout(activity);
            ratingRow.setPadding(0, page.dpToPx(6), 0, 0);
            // A positive review count shows the rating, defaulting to 5 when missing, followed by
            // the count. Zero or a missing count shows the new-item label instead.
            int reviewCount = product.optInt("review_count");
            TextView review;
            if (reviewCount > 0) {
                ratingRow.addView(page.createText("★ " + product.optDouble("rating", 5), 9.5f, 0xFFC79A4B));
                review = page.createText("  " + reviewCount + " 条评价", 9.5f, 0xFFA5A29C);
            } else {
                review = page.createText("新品上架", 9.5f, 0xFFC79A4B);
            }
            ratingRow.addView(review);
            productBody.addView(ratingRow);
            LinearLayout priceRow = new LinearLayout(activity);
            priceRow.setGravity(Gravity.BOTTOM);
            priceRow.setPadding(0, page.dpToPx(7), 0, 0);
            // A missing price becomes 0 and goes through formatAmount like any other price.
            TextView price = page.createText("¥".concat(AppUtils.formatAmount(product.optDouble("price", 0))), 17f, 0xFFE8461E);
            price.getPaint().setFakeBoldText(true);
            priceRow.addView(price);
            TextView sales = page.createText("已售 " + product.optInt("sales"), 9.5f, 0xFFA5A29C);
            sales.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            sales.setGravity(Gravity.RIGHT);
            priceRow.addView(sales);
            productBody.addView(priceRow);
            productCard.setOnClickListener(new ProductClickListener(page, product, 0));
            productCard.setOnTouchListener(new TouchScaleListener(1));
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // The 5dp inner margins on each card add up to the 10dp gap already subtracted in
            // columnWidth.
            if (i % 2 == 0) cardLp.rightMargin = page.dpToPx(5); else cardLp.leftMargin = page.dpToPx(5);
            productRow.addView(productCard, cardLp);
            // Only the first six cards are animated, with delays of 0 to 150 in steps of 30.
            if (i < 6) AppUtils.animateIn(productCard, i * 30);
        }
        page.flashRow.removeAllViews();
        // The flash row reuses the first six products or fewer. Its click listeners get tag 1,
        // while grid cards get tag 0.
        for (int i = 0; i < Math.min(6, products.size()); i++) {
            JSONObject product = products.get(i);
            LinearLayout flashCard = new LinearLayout(activity);
            flashCard.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams flashLp = new LinearLayout.LayoutParams(page.dpToPx(104), LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) flashLp.leftMargin = page.dpToPx(10);
            flashCard.setLayoutParams(flashLp);
            ImageView flashImage = new ImageView(activity);
            flashImage.setLayoutParams(new LinearLayout.LayoutParams(page.dpToPx(104), page.dpToPx(104)));
            flashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            flashImage.setBackgroundColor(0xFF2A2622);
            ImageLoader.loadImage(flashImage, product.optString("cover"));
            flashCard.addView(flashImage);
            TextView flashTitle = page.createText(product.optString("title"), 10.5f, 0xFFDCD4C7);
            flashTitle.setMaxLines(1);
            flashTitle.setEllipsize(TextUtils.TruncateAt.END);
            flashTitle.setPadding(0, page.dpToPx(6), 0, 0);
            flashCard.addView(flashTitle);
            TextView flashPrice = page.createText("¥".concat(AppUtils.formatAmount(product.optDouble("price", 0))), 13f, 0xFFF0C98A);
            flashPrice.getPaint().setFakeBoldText(true);
            flashPrice.setPadding(0, page.dpToPx(3), 0, 0);
            flashCard.addView(flashPrice);
            flashCard.setOnClickListener(new ProductClickListener(page, product, 1));
            flashCard.setOnTouchListener(new TouchScaleListener(1));
            page.flashRow.addView(flashCard);
        }
    }

    /**
     * Delegates to AppUtils with the host activity, so results follow that activity's display
     * density.
     */
    public final int dpToPx(int dp) {
        return AppUtils.dpToPx(activity, dp);
    }

    /**
     * Marks the page loaded and records the time before sending the requests, so both are set even
     * if a request later fails. It asks for categories (tag 0) and the first page of 20 products
     * (tag 1), and never changes pageIndex.
     */
    public final void loadData() {
        loaded = true; lastLoadTime = System.currentTimeMillis();
        ApiClient.get("categories", new DataCallback(this, 0));
        ApiClient.get("products&page=1&size=20", new DataCallback(this, 1));
    }

    /**
     * Returns a 20dp square box with a 3dp left margin, showing "00" until its text is replaced.
     */
    public final TextView createCountdownBox() {
        TextView box = createText("00", 10.5f, 0xFFF0C98A);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundResource(R.drawable.bg_time_box);
        box.getPaint().setFakeBoldText(true);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20));
        boxLp.leftMargin = dpToPx(3);
        box.setLayoutParams(boxLp);
        return box;
    }

    /**
     * Text size is in sp, the default unit of TextView.setTextSize(float), and the color is a
     * packed ARGB int.
     */
    public final TextView createText(String text, float size, int color) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(color);
        return textView;
    }

}
