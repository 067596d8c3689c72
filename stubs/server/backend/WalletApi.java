// Stand-in for the app's backend: wallet (balance, records, pay password kept as the lower-case hex
// MD5 the app compares with, withdrawals to a bank card), ling coins, invitations, payment logs.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

final class WalletApi extends Api {

    /** user/findUserWallet {key}: {wallet}. */
    static Object findUserWallet(Req r) { return obj("code", 1, "msg", "成功", "wallet", wallet(i(r.user(), "id"))); }

    static JsonArray newestFirst(List<JsonObject> l) {
        l.sort(Comparator.comparingInt(o -> -i(o, "id")));
        return arr(l);
    }

    /** user/findWalletOrderList {key, wallet_id, page}: 20 records a page, newest first. */
    static Object walletOrders(Req r) {
        List<JsonObject> l = all("wallet_order", "user_id", i(r.user(), "id"));
        JsonArray all = newestFirst(l), page = new JsonArray();
        for (int k = (Math.max(1, r.i("page")) - 1) * 20; k < all.size() && page.size() < 20; k++) page.add(all.get(k));
        return ok(page);
    }

    static boolean pin(String p) { return p.matches("\\d{6}"); }

    /** user/addWalletPwd {key, pwd}: first pay password. */
    static Object addWalletPwd(Req r) {
        JsonObject w = wallet(i(r.user(), "id"));
        if (!s(w, "pay_pwd").isEmpty()) return fail("已设置过支付密码");
        if (!pin(r.s("pwd"))) return fail("支付密码为6位数字");
        w.addProperty("pay_pwd", md5(r.s("pwd")));
        return obj("code", 1, "msg", "设置成功");
    }

    /** user/updateWalletPwd {key, old_pwd, pwd1, pwd2}: the old pay password must match. */
    static Object updateWalletPwd(Req r) {
        JsonObject w = wallet(i(r.user(), "id"));
        if (!md5(r.s("old_pwd")).equals(s(w, "pay_pwd"))) return fail("原密码不正确");
        if (!pin(r.s("pwd1")) || !r.s("pwd1").equals(r.s("pwd2"))) return fail("两次密码不一致");
        w.addProperty("pay_pwd", md5(r.s("pwd1")));
        return obj("code", 1, "msg", "修改成功");
    }

    /** user/updateWalletPwdByPhone {key, rand, pwd}: after an SMS code to the user's phone. */
    static Object updateWalletPwdByPhone(Req r) {
        JsonObject u = r.user();
        if (!smsOk(s(u, "phone"), r.i("rand"))) return fail("验证码错误");
        if (!pin(r.s("pwd"))) return fail("支付密码为6位数字");
        sms.remove(s(u, "phone"));
        wallet(i(u, "id")).addProperty("pay_pwd", md5(r.s("pwd")));
        return obj("code", 1, "msg", "设置成功");
    }

    /** wallet/walletTixian {key, money, card_id}: the money leaves the wallet; the request waits for payout (status 3). */
    static Object tixian(Req r) {
        JsonObject u = r.user(), card = one("bandcard", "id", r.i("card_id"));
        double m = money(r.d("money"));
        if (card == null || i(card, "user_id") != i(u, "id")) return fail("请添加提现支付宝账号");
        if (m <= 0) return fail("请输入正确的金额");
        if (m > d(wallet(i(u, "id")), "wallet_money")) return fail("钱包余额不足");
        JsonObject o = walletBook(i(u, "id"), -m, 2, "提现到" + s(card, "card_number"), number());
        o.addProperty("order_status", 3);
        o.addProperty("date_time", 0);
        o.addProperty("card_id", i(card, "id"));
        return obj("code", 1, "msg", "提现申请成功，请等待到账");
    }

    /** wallet/findWalletTiXianHistoryList {key}. */
    static Object tixianHistory(Req r) {
        JsonObject u = r.user();
        return ok(newestFirst(all("wallet_order", o -> i(o, "user_id") == i(u, "id") && i(o, "order_type") == 2)));
    }

    /** wallet/deleteItem {key, id}: a finished withdrawal record. */
    static Object deleteItem(Req r) {
        JsonObject u = r.user(), o = one("wallet_order", "id", r.i("id"));
        if (o == null || i(o, "user_id") != i(u, "id")) return fail("记录不存在");
        if (i(o, "order_status") == 3) return fail("提现申请中，不能删除");
        t("wallet_order").remove(o);
        return obj("code", 1, "msg", "删除成功");
    }

    /** wallet/findUserLingMoney {key}: {model: UserLingMoney}. */
    static Object lingMoney(Req r) { return obj("code", 1, "msg", "成功", "model", lingMoney(i(r.user(), "id"))); }

    /** bandcard/findBandCardListByUidAndTixian {key, tixian}. */
    static Object bandCards(Req r) { return ok(arr(all("bandcard", "user_id", i(r.user(), "id")))); }

    /** bandcard/addBandCard {key, real_name, card_number}: a payout (Alipay) account for withdrawals. */
    static Object addBandCard(Req r) {
        JsonObject u = r.user();
        if (r.s("real_name").isEmpty() || r.s("card_number").isEmpty()) return fail("请填写完整的账号信息");
        insert("bandcard", "id", obj("user_id", i(u, "id"), "card_number", r.s("card_number"), "real_name", r.s("real_name"), "bank_name", "支付宝"));
        return obj("code", 1, "msg", "添加成功");
    }

    /** wallet/chongzhi {key, money}: an unpaid top-up and the Alipay order string to pay it with. */
    static Object chongzhi(Req r) {
        JsonObject u = r.user();
        double m = money(r.d("money"));
        if (m <= 0) return fail("请输入正确的金额");
        JsonObject c = insert("chongzhi", "id", obj("user_id", i(u, "id"), "order_number", number(), "money", m, "status", 0, "create_time", now()));
        String info = "app_id=ling&method=alipay.trade.app.pay&out_trade_no=" + s(c, "order_number") + "&total_amount=" + m + "&subject=钱包充值";
        return obj("code", 1, "msg", "成功", "order_number", s(c, "order_number"), "orderInfo", info);
    }

    /** wallet/chongzhiSuccess {key, order_number}: the top-up was paid; its money goes into the wallet, once. */
    static Object chongzhiSuccess(Req r) {
        JsonObject u = r.user(), c = one("chongzhi", "order_number", r.s("order_number"));
        if (c == null || i(c, "user_id") != i(u, "id") || i(c, "status") != 0) return fail("充值订单不存在或已到账");
        c.addProperty("status", 1);
        walletBook(i(u, "id"), d(c, "money"), 1, "钱包充值", s(c, "order_number"));
        return obj("code", 1, "msg", "充值成功", "wallet_money", d(wallet(i(u, "id")), "wallet_money"));
    }

    /** paylog/findPayLogByNumber {key, order_number}: code 0 when there is no payment. */
    static Object payLog(Req r) {
        r.user();
        JsonObject p = one("paylog", "arder_number", r.s("order_number"));
        return p == null ? obj("code", 0, "msg", "没有支付记录") : ok(p);
    }

    /** invite/findUserInviteList {key}: [{user, ling_money}] of the users I invited. */
    static Object inviteList(Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject in : all("invite", "user_id", i(r.user(), "id")))
            a.add(obj("user", userView(one("user", "id", i(in, "invitee_id"))), "ling_money", d(in, "ling_money")));
        return ok(a);
    }

    /** invite/findUserInviteCode {key}: the code of who invited me, "" when none. */
    static Object inviteCode(Req r) { return obj("code", 1, "msg", "成功", "invite_code", s(r.user(), "invite_code")); }

    /** Ling coins each side gets for an invitation. */
    static final double INVITE_REWARD = 5;

    /** invite/addUserInviteMa {key, invite_code}: both the inviter and I get ling coins. */
    static Object addInviteCode(Req r) {
        JsonObject u = r.user(), inviter = one("user", "my_code", r.s("invite_code"));
        if (!s(u, "invite_code").isEmpty()) return fail("您已经填写过邀请码");
        if (inviter == null || r.s("invite_code").isEmpty()) return fail("邀请码不存在");
        if (i(inviter, "id") == i(u, "id")) return fail("不能填写自己的邀请码");
        u.addProperty("invite_code", r.s("invite_code"));
        for (JsonObject x : new JsonObject[]{u, inviter}) {
            JsonObject lm = lingMoney(i(x, "id"));
            lm.addProperty("ling_money", money(d(lm, "ling_money") + INVITE_REWARD));
        }
        insert("invite", "id", obj("user_id", i(inviter, "id"), "invitee_id", i(u, "id"), "ling_money", INVITE_REWARD, "create_time", now()));
        return obj("code", 1, "msg", "填写成功，获得" + (int) INVITE_REWARD + "令币");
    }
}
