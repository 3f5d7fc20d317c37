/*
 * Shows the store's user terms and privacy policy as one block of text and hooks up a back button
 * and an agree button. Both buttons use the same listener type and are told apart only by an
 * integer code. The two texts are fixed constants that are joined when the screen is created, and
 * nothing is loaded from the network or from preferences.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.mall.ui.AgreementClickListener;
import app.mall.ui.FontScaleActivity;

/** App 内的用户协议与隐私政策页面。 */
public class AgreementActivity extends FontScaleActivity {
    /** 协议条款正文 */
    private static final String TERMS = "示例商店 用户协议\n\n"
            + "一、协议的接受\n"
            + "你下载、安装、注册或使用示例商店 App（以下简称“本应用”）即表示你已阅读并同意本协议全部内容。若不同意，请停止使用。\n\n"
            + "二、账号\n"
            + "1. 本应用支持邮箱验证码登录与邮箱密码登录。使用验证码登录时，未注册的邮箱将自动创建账号。\n"
            + "2. 你应保证注册邮箱真实有效，并对账号下的全部操作负责。\n"
            + "3. 账号仅限本人使用，不得出租、出借、转让或售卖。\n"
            + "4. 若发现账号异常，请立即通过在线客服联系我们冻结账号。\n\n"
            + "三、商品与订单\n"
            + "1. 商品信息、价格、库存以本应用展示为准，下单成功即视为你确认商品与收货信息。\n"
            + "2. 实物商品在付款后按页面承诺时间发货；虚拟商品（卡密、充值类）下单后按页面说明发货，一经发出不支持退款。\n"
            + "3. 实物商品支持七天无理由退换（不影响二次销售的前提下），定制类、拆封后影响二次销售的商品除外。\n"
            + "4. 出现缺货、价格标错等情形，我们有权取消订单并原路退款。\n\n"
            + "四、支付\n"
            + "1. 支付通过第三方支付通道完成，本应用不存储你的银行卡号、支付密码。\n"
            + "2. 支付结果以第三方通道异步回调为准，若已扣款但订单未更新，请联系客服并提供订单号。\n\n"
            + "五、会员\n"
            + "1. 会员为付费增值服务，按套餐标注天数计算有效期，可叠加续费。\n"
            + "2. 会员权益（折扣、专属客服、优先发货等）以购买时页面展示及后台配置为准。\n"
            + "3. 会员到期后自动回到累计消费对应的等级，已产生的订单不受影响。\n"
            + "4. 会员属于虚拟服务，开通后不支持退款，除非法律另有规定。\n\n"
            + "六、用户行为规范\n"
            + "你不得利用本应用从事以下行为：\n"
            + "1. 使用自动化脚本、爬虫、压测工具高频访问接口；\n"
            + "2. 破解、反编译、二次打包本应用，或伪造请求签名；\n"
            + "3. 恶意下单、恶意退款、批量注册、刷取验证码；\n"
            + "4. 发布违法违规、侮辱诽谤、侵权内容。\n"
            + "出现上述行为，我们有权限制功能、封禁账号并保留追责权利。\n\n"
            + "七、免责\n"
            + "因不可抗力、网络故障、第三方支付或邮件服务异常导致的延迟或损失，我们将尽力协助处理，但不承担超出订单金额的赔偿责任。\n\n"
            + "八、协议变更\n"
            + "本协议可能随业务调整更新，更新后在应用内公示，继续使用视为接受。\n";

    /** 隐私政策正文 */
    private static final String PRIVACY = "隐私政策\n\n"
            + "一、我们收集哪些信息\n"
            + "1. 账号信息：邮箱、昵称、密码（仅保存不可逆哈希）。\n"
            + "2. 交易信息：订单商品、金额、收货人姓名、手机号、收货地址、物流单号。\n"
            + "3. 设备与日志：为保障安全，记录请求时间、IP、设备标识与接口调用记录。\n"
            + "4. 客服信息：你与客服的聊天内容。\n\n"
            + "二、我们如何使用\n"
            + "仅用于完成注册登录、下单发货、售后处理、会员权益发放、风控与反刷单，不用于任何与交易无关的用途。\n\n"
            + "三、我们如何保护\n"
            + "1. 全站 HTTPS 传输，接口强制签名校验、时间窗校验与防重放。\n"
            + "2. 密码使用 PHP password_hash 不可逆加密，管理员也无法查看明文。\n"
            + "3. 邮箱授权码、支付密钥等敏感配置使用 AES-256-CBC 加密存储，密钥文件放在站点目录之外，App 端无法获取。\n"
            + "4. 验证码一次性使用、限时失效，并对发送与校验做频率限制。\n\n"
            + "四、我们如何共享\n"
            + "除以下情形外不向第三方提供你的信息：\n"
            + "1. 为完成支付向支付通道提供订单号与金额；\n"
            + "2. 为完成配送向快递公司提供收货人信息；\n"
            + "3. 法律法规要求或司法机关依法调取。\n\n"
            + "五、你的权利\n"
            + "你可以通过在线客服申请查询、更正、删除个人信息或注销账号。注销后账号信息不可恢复，订单记录按法律要求保留。\n\n"
            + "六、未成年人\n"
            + "若你未满 18 周岁，请在监护人陪同下阅读本政策并使用本应用。\n\n"
            + "七、联系\n"
            + "任何隐私问题可通过 App 内「在线客服」联系我们，我们将在 3 个工作日内答复。\n";

    /**
     * Declared final so subclasses cannot replace it. The super call runs first so the
     * FontScaleActivity setup is done before the layout is inflated.
     */
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The layout must be set before the findViewById calls below. Without it those lookups
        // return null and the later calls throw.
        setContentView(R.layout.activity_agreement);

        TextView content = findViewById(R.id.content);
        // TERMS already ends with "\n", so adding "\n\n" puts three line breaks between the two
        // texts. That leaves two blank lines before the privacy heading.
        content.setText(TERMS + "\n\n" + PRIVACY);

        View back = findViewById(R.id.back);
        // The activity passes itself so the listener can act on this screen. The integer picks the
        // action: 0 is bound to the back view here and 1 to the agree button below. The listener
        // decides what each code does.
        back.setOnClickListener(new AgreementClickListener(this, 0));
        View agree = findViewById(R.id.agreeBtn);
        agree.setOnClickListener(new AgreementClickListener(this, 1));
    }

}
