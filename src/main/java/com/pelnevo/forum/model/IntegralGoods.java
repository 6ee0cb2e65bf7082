package com.pelnevo.forum.model;

/**
 * 积分商城商品。
 */
public class IntegralGoods {
    /**
     * Strings stay null and numbers 0 until assigned.
     */
    public int goodsId;          // 商品 id
    public int tid;              // 关联帖子 id
    public String title;         // 商品名
    public String imgUrl;        // 商品图
    public int price;            // 兑换价格
    public String priceUnit;
    public int sold;             // 已兑换件数
    public int left;             // 库存剩余
    public String endTime;
    public String threadUrl;     // 详情页地址
}
