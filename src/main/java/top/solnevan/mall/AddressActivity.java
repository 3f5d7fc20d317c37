/*
 * Shows the user's shipping addresses and the form for adding or editing one. onCreate builds a
 * title bar, a scrolling list container and a bottom add button, then requests address/list, whose
 * reply goes to ApiCallback mode 0. showAddressDialog builds a four-field form, prefilled when an
 * existing address is given, and hands the inputs to AddressSaveListener when the user saves.
 */
package top.solnevan.mall;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.mall.ui.AddressListListener;
import app.mall.ui.AddressSaveListener;
import app.mall.ui.ApiCallback;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;

import org.json.JSONObject;

public class AddressActivity extends FontScaleActivity {

    public boolean pickMode;
    public LinearLayout listLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        // The "pick" extra is false when absent; it changes the title, and a tapped row is returned
        // to the caller.
        pickMode = getIntent().getBooleanExtra("pick", false);

        ViewGroup root = AppUtils.createColumnLayout(this);

        // Title bar with "新增" button
        root.addView(AppUtils.createTitleBar(this, pickMode ? "选择收货地址" : "收货地址", "新增", new AddressListListener(this, 0)));

        // Address list
        ScrollView scrollView = new ScrollView(this);
        // Height 0 with weight 1 makes the list take all the space between the title bar and the
        // bottom bar, which keeps the add button on screen however long the list grows.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 24));
        scrollView.addView(listLayout);
        root.addView(scrollView);

        // 新增地址 bottom bar
        View addBtn = AppUtils.createButton(this, "新增收货地址");
        LinearLayout btnBar = new LinearLayout(this);
        btnBar.setBackgroundColor(Color.WHITE);
        btnBar.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 10));
        btnBar.addView(addBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 46)));
        // The bottom button and the title-bar action both use AddressListListener and differ only
        // in mode: 0 for the title bar, 1 here.
        addBtn.setOnClickListener(new AddressListListener(this, 1));
        root.addView(btnBar);

        setContentView(root);
        ApiClient.get("address/list", new ApiCallback(this, 0));
    }

    public static void showAddressDialog(AddressActivity activity, JSONObject addr) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 8), AppUtils.dpToPx(activity, 16), 0);

        EditText nameInput = AppUtils.createInput(activity, "收货人姓名", AppUtils.dpToPx(activity, 44));
        EditText phoneInput = AppUtils.createInput(activity, "手机号", AppUtils.dpToPx(activity, 44));
        EditText regionInput = AppUtils.createInput(activity, "省 市 区（如 安徽省 宿州市 埇桥区）", AppUtils.dpToPx(activity, 44));
        EditText detailInput = AppUtils.createInput(activity, "街道、门牌号", AppUtils.dpToPx(activity, 44));

        // A null addr means a new address, so the fields start unfilled and the title reads as
        // adding. Otherwise they are prefilled from name, phone, region and detail.
        if (addr != null) {
            nameInput.setText(addr.optString("name"));
            phoneInput.setText(addr.optString("phone"));
            regionInput.setText(addr.optString("region"));
            detailInput.setText(addr.optString("detail"));
        }

        form.addView(nameInput);
        // The first field sits flush at the top, and the other three get createMarginParams with
        // an 8dp value to space them.
        form.addView(phoneInput, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 44), AppUtils.dpToPx(activity, 8)));
        form.addView(regionInput, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 44), AppUtils.dpToPx(activity, 8)));
        form.addView(detailInput, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activity, 44), AppUtils.dpToPx(activity, 8)));

        // is_default counts only when it equals 1, and a new address is never default. The flag,
        // the original addr and all four inputs go to AddressSaveListener, while the cancel button
        // has no listener and just dismisses the dialog.
        boolean isDefault = addr != null && addr.optInt("is_default") == 1;
        new AlertDialog.Builder(activity)
            .setTitle(addr == null ? "新增地址" : "编辑地址")
            .setView(form)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", new AddressSaveListener(activity, addr, nameInput, phoneInput, regionInput, detailInput, isDefault))
            .show();
    }
}
