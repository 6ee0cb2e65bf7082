/*
 * Detail of one points-shop item: thread, forum and post ids, form hash, price, stock counts, time
 * window, exchange state and a description as text and HTML. All fields start at Java defaults.
 */
package com.pelnevo.forum.model;

/**
 * 积分商城商品详情。
 */
public class IntegralDetail {
    public int tid;
    public int fid;
    public int pid;
    public String sid;
    public String formhash;

    public String priceUnit;
    public String exchangeButtonText;  // 兑换按钮的文字
    public String marketPrice;
    public boolean canExchange;

    public int price;           // 售价
    public int popularity;      // 当前人气
    public int sold;            // 已兑换数量
    public int left;            // 剩余数量
    public String startTime;
    public String endTime;

    public String title;
    public String imgUrl;           // 商品图
    public String postText;         // 帖子描述文本
    public String postHtml;         // 帖子描述 HTML
    public String warningText;
}
