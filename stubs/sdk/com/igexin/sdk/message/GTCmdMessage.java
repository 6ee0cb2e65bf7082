// Stand-in for the Getui (个推) push SDK's com.igexin.sdk.message.GTCmdMessage, a message the SDK passes
// to GTIntentService. The app reads none of its fields.
package com.igexin.sdk.message;

public class GTCmdMessage {
}
