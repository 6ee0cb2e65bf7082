/*
 * One task list entry: id, title, status, progress, reward, detail and apply URLs, plus done and
 * applied flags.
 */
package com.pelnevo.forum.model;

/** 单条任务。 */
public class TaskItem {
    public int taskId;
    public String title;
    public String desc;                 // 列表快照里的描述
    public String status;
    /**
     * Defaults to -1, so a missing progress differs from a real 0.
     */
    public int progress = -1;           // 没值时 -1
    public int rewardCredit;            // 奖励积分数值
    public String rewardText;           // 完整奖励文本
    public String taskUrl;              // 任务详情地址
    public String applyUrl;             // 申请地址
    public boolean isDone;              // 已完成
    public boolean isApplied;           // 已申请
}
