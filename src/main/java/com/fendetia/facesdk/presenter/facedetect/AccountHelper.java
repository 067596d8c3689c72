package com.fendetia.facesdk.presenter.facedetect;

/**
 * <pre>
 *     desc   : 注册 激活 登录帮助类 接口
 * </pre>
 */
public interface AccountHelper {
    /**
     * Account actions a face detection flow can delegate to; only the signatures are declared
     * here.
     */
    void signUp(String account,String code);

    void login(String account);

    void oneKeySignup(String account,String psw);

    void reBindAccount();

    void thawAccount(String account);

    void fastSignUp(String account);

}
