// Stand-in for the app's backend: accounts (login by password or SMS, register, passwords, phone
// change, profile), key sessions, SMS codes (logged, never answered: the calls that need one check it), the
// virtual call number.
// Passwords arrive in plain text (LoginActivity, RegisterSetPwdActivity) and are kept so.
package backend;

import com.google.gson.JsonObject;

import java.util.UUID;

final class AccountApi extends Api {

    /** {code:1, msg, data:User, key} for a fresh session of the user. */
    static JsonObject session(JsonObject u, String msg) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, i(u, "id"));
        JsonObject o = ok(userView(u));
        o.addProperty("msg", msg);
        o.addProperty("key", key);
        return o;
    }

    /** user/login {phone, pwd, device, version, device_id}; pwd may be "***_" + the phone's last SMS code (an SMS login kept by LoginBySms2Activity). */
    static Object login(Req r) {
        JsonObject u = one("user", "phone", r.s("phone"));
        boolean bySms = sms.containsKey(r.s("phone")) && r.s("pwd").equals("***_" + sms.get(r.s("phone")));
        if (u == null || !bySms && (s(u, "password").isEmpty() || !s(u, "password").equals(r.s("pwd")))) return fail("用户名或密码错误");
        return session(u, "登录成功");
    }

    /** user/loginBySms {phone, rand, device, version}: the 4-digit code sent by setPwdSendSms. */
    static Object loginBySms(Req r) {
        JsonObject u = one("user", "phone", r.s("phone"));
        if (u == null) return fail("该用户不存在");
        if (!smsOk(r.s("phone"), r.i("rand"))) return fail("验证码错误");
        return session(u, "登录成功");
    }

    /** user/findUserByKey {key}. */
    static Object findUserByKey(Req r) { return ok(userView(r.user())); }

    /** user/setPwdSendSms {phone}: code for a registered phone (login by SMS, password, phone change); 3 = no such user. */
    static Object setPwdSendSms(Req r) {
        if (r.s("phone").isEmpty()) return obj("code", -1, "msg", "请输入有效的手机号");
        if (one("user", "phone", r.s("phone")) == null) return obj("code", 3, "msg", "该用户不存在");
        sendSms(r.s("phone"));
        return obj("code", 1, "msg", "验证码已发送");
    }

    /** user/registerSendSms {phone}: code for a new phone; 3 = already registered. */
    static Object registerSendSms(Req r) {
        if (r.s("phone").isEmpty()) return obj("code", -1, "msg", "请输入有效的手机号");
        if (one("user", "phone", r.s("phone")) != null) return obj("code", 3, "msg", "该手机号已注册过");
        sendSms(r.s("phone"));
        return obj("code", 1, "msg", "验证码已发送");
    }

    /** user/register_new {phone, rand}: creates the account (password set next); answers user_id. */
    static Object registerNew(Req r) {
        String phone = r.s("phone");
        if (one("user", "phone", phone) != null) return obj("code", 3, "msg", "该手机号已注册过", "user_id", 0);
        if (!smsOk(phone, r.i("rand"))) return obj("code", -1, "msg", "验证码错误", "user_id", 0);
        sms.remove(phone);
        String code = Integer.toString(1679616 + RND.nextInt(58000000), 36).toUpperCase();
        JsonObject u = insert("user", "id", obj("phone", phone, "password", "", "birth", 0, "gender", 0, "create_time", now(),
                "score", 0, "money", 0.0, "level", 1, "certification", 0, "store_id", 0, "work_year", 0, "my_code", code));
        u.addProperty("jiguang_username", "ling" + i(u, "id"));
        u.addProperty("jiguang_password", md5("ling" + i(u, "id")).substring(0, 8));
        return obj("code", 1, "msg", "注册成功", "user_id", i(u, "id"));
    }

    /** user/registerSetPwd {phone, pwd, user_id}: first password of a just-registered account. */
    static Object registerSetPwd(Req r) {
        JsonObject u = one("user", "id", r.i("user_id"));
        if (u == null || !s(u, "phone").equals(r.s("phone")) || !s(u, "password").isEmpty()) return fail("注册信息有误");
        if (r.s("pwd").isEmpty()) return fail("密码不能为空");
        u.addProperty("password", r.s("pwd"));
        return obj("code", 1, "msg", "设置成功");
    }

    /** user/registerSetInfo {key, nick, invite_code}. */
    static Object registerSetInfo(Req r) {
        r.user().addProperty("nick", r.s("nick"));
        if (!r.s("invite_code").isEmpty()) WalletApi.addInviteCode(r);
        return ok();
    }

    /** user/resetPwd {phone, rand, pwd}: new login password after an SMS check. */
    static Object resetPwd(Req r) {
        JsonObject u = one("user", "phone", r.s("phone"));
        if (u == null) return obj("code", 3, "msg", "该用户不存在");
        if (!smsOk(r.s("phone"), r.i("rand"))) return fail("验证码错误");
        if (r.s("pwd").isEmpty()) return fail("密码不能为空");
        sms.remove(r.s("phone"));
        u.addProperty("password", r.s("pwd"));
        return obj("code", 1, "msg", "修改成功");
    }

    /** user/updateUserPhone {key, phone, rand, oldPhone, oldRand}: both codes must match. */
    static Object updateUserPhone(Req r) {
        JsonObject u = r.user();
        String phone = r.s("phone");
        if (!s(u, "phone").equals(r.s("oldPhone")) || !smsOk(r.s("oldPhone"), r.i("oldRand"))) return fail("原手机验证失败");
        if (!smsOk(phone, r.i("rand"))) return fail("验证码错误");
        if (one("user", "phone", phone) != null) return fail("该手机号已注册过");
        sms.remove(phone);
        sms.remove(r.s("oldPhone"));
        u.addProperty("phone", phone);
        return obj("code", 1, "msg", "修改成功");
    }

    /** user/updateUser {key, nick, birth, gender, email}. */
    static Object updateUser(Req r) {
        JsonObject u = r.user();
        u.addProperty("nick", r.s("nick"));
        u.addProperty("birth", r.i("birth"));
        u.addProperty("gender", r.i("gender"));
        u.addProperty("email", r.s("email"));
        return obj("code", 1, "msg", "修改成功");
    }

    /** user/updateHeadimg {key, fileName}: the avatar uploaded just before. */
    static Object updateHeadimg(Req r) {
        r.user().addProperty("touxiang", r.s("fileName"));
        return obj("code", 1, "msg", "修改成功");
    }

    /** user/bindAxb {key, aPhone, bPhone, out_id, out_type}: a middle number that reaches bPhone. */
    static Object bindAxb(Req r) {
        r.user();
        if (r.s("bPhone").isEmpty() || r.s("aPhone").isEmpty()) return fail("号码不能为空");
        String x = "170" + (10000000 + RND.nextInt(90000000));
        insert("axb", "id", obj("aPhone", r.s("aPhone"), "bPhone", r.s("bPhone"), "secretNo", x, "out_id", r.i("out_id"), "out_type", r.s("out_type"), "create_time", now()));
        return obj("code", 1, "msg", "成功", "secretNo", x);
    }

    /** MongoDB/recode {key, json_model}: a chat history record. */
    static Object chatRecord(Req r) {
        JsonObject c = r.json("json_model");
        c.addProperty("user_id", i(r.user(), "id"));
        insert("chat_history", "record_id", c);
        return ok();
    }
}
