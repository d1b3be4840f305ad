// Stand-in for WeChat OpenSDK's JumpToBizProfile, which the served SDK (6.8.34) no longer holds: the request to
// open an official account's profile in WeChat, sent through the real IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JumpToBizProfile {
    public static final int JUMP_TO_NORMAL_PROFILE = 0;

    public static class Req extends BaseReq {
        public String toUserName;
        public String extMsg;
        public int profileType = JUMP_TO_NORMAL_PROFILE;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_JUMP_TO_BIZ_PROFILE;
        }

        @Override
        public boolean checkArgs() {
            return toUserName != null && !toUserName.isEmpty();
        }
    }
}
