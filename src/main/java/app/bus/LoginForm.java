package app.bus;

import android.text.TextUtils;

/** 登录页表单（formhash、loginhash、验证码）。 */
public class LoginForm {
    public String formHash = "";
    public String loginHash = "";
    public String seccodeHash = "";
    public String seccodeUrl = "";
    public String seccodeUpdate = "";
    /** Same address as seccodeUrl, for the login screen's captcha image. */
    public String captchaUrl = "";

    /** 是否需要验证码（页面带有 seccodehash） */
    public boolean needsSeccode() {
        return !TextUtils.isEmpty(seccodeHash);
    }

    public boolean isCaptchaRequired() {
        return needsSeccode();
    }
}
