package com.sysaren.linkme.app.w.api;

import com.sysaren.linkme.lib.bisnet.PAResponse;

/**
 * title: ShowPwdResponse
 * description:上传显示密码响应数据
 */
public class ShowPwdResponse extends PAResponse {

}
