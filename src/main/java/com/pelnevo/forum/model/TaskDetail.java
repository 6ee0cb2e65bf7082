package com.pelnevo.forum.model;

/** 任务详情页解析结果。 */
public class TaskDetail {
    public String title;
    public String status;                 // 当前状态文本
    public int progress;
    public String desc;                   // 任务描述段落
    public String conditions;             // 完成条件
    public String goal;                   // 完成目标
    public String periodDesc;             // 周期
    public String partterText;            // 任务提交内容
    public int rewardCredit;              // 奖励积分数值
    public String rewardText;             // 完整奖励描述
    public int taskId;                    // 当前任务 id

    // 操作按钮可见性
    public boolean hasApplyBtn;           // 有"重新申请"按钮？
    public boolean hasClaimBtn;           // 有"领取奖励"按钮？
    public boolean hasDeleteBtn;          // 有"放弃任务"按钮？
}
