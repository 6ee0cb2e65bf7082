/*
 * Named group of boards, held as a list of board fid strings.
 */
package com.pelnevo.forum.model;

import java.util.ArrayList;
import java.util.List;

/** 归到同一分区下的多个版块。 */
public class ForumSection {
    public String name = "";
    public List<String> fids = new ArrayList<>();
}
