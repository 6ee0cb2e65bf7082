package com.pelnevo.forum.push;

import com.igexin.sdk.PushService;

/**
 * 个推主服务：自定义 {@link PushService} 子类。
 */
public class GetuiPushService extends PushService {
}
