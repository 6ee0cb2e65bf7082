/*
 * Compares and converts location records. fillEntries sorts a record's items by modified time and
 * turns each one into a RecordTable entry through toEntry, marking the entries whose key matches
 * the record's main item. collectIds and extractIds pull anchor ids out of a record. similarIds,
 * isSimilarSet and the two set-similarity methods score how much two id collections overlap, and
 * the set methods share similarityScores for the arithmetic. sameKey is the base test under
 * toEntry, sameItems and sameRecord.
 */
package app.location;

import app.context.LocationContext;
import logging.Log;
import app.model.Anchor;
import app.model.Item;
import app.model.TimedItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds static helpers that compare and copy LocationContext records, their anchor ids and their
 * items.
 */
public abstract class LocationCacheUtil {
    /**
     * Orders items by modified time, oldest first; Long.compare avoids the overflow that
     * subtracting two longs could cause.
     */
    public static class TimeComparator implements Comparator<Item> {
        public int compareByTime(Item a, Item b) {
            return Long.compare(a.getModifiedTime(), b.getModifiedTime());
        }

        @Override
        public int compare(Item a, Item b) {
            return compareByTime(a, b);
        }
    }

    /**
     * The comparator holds no state, so one instance serves every sort.
     */
    public static TimeComparator timeComparator = new TimeComparator();

    // 填写存储表行各条目
    public static void fillEntries(LocationContext source,
                                   RecordTable dest) {
        // A null or empty source leaves dest untouched.
        if (source == null || source.items.size() <= 0)
            return;

        try {
            // Sorts the caller's list in place, so source.items stays reordered after the call.
            // Because the sort comes first, when several items share the main key the one with the
            // latest modified time ends up as primaryEntry.
            Collections.sort(source.items, timeComparator);

            for (Item item : source.items) {
                RecordTable.TableEntry e = toEntry(source.main, item);
                if (e != null) {
                    dest.entries.add(e);
                    if (e.kind == 1)
                        dest.primaryEntry = e;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed; entries already added stay in dest.
            Log.error(e);
        }
    }

    /**
     * Adds nonzero anchor ids to dest.allIds, which as a set drops repeats. When source.anchor is
     * null, dest.mainId keeps its earlier value, and that value is still added to allIds if
     * nonzero.
     */
    public static void collectIds(LocationContext source,
                                     LocationIdSet dest) {
        // 读取LocationContext中的所有id
        if (source.anchor != null)
            dest.mainId = source.anchor.id;
        if (source.anchors.size() > 0) {
            for (int i = 0; i < source.anchors.size(); ++i) {
                Anchor anchor = source.anchors.get(i);
                if (anchor != null && anchor.id != 0L)
                    dest.allIds.add(anchor.id);
            }
        }
        if (dest.mainId != 0L)
            dest.allIds.add(dest.mainId);
    }

    /**
     * Zero counts as no id, so two zero ids never match.
     */
    public static boolean sameId(long id, long id1) {
        return (id != 0L && id == id1);
    }

    /**
     * Copies position, length and times from item, and a TimedItem's span replaces the plain
     * length. kind is 1 when item shares mainItem's key and 0 otherwise, so a null mainItem always
     * gives 0. A null item gives null, which fillEntries skips.
     */
    public static RecordTable.TableEntry toEntry(Item mainItem,
                                                 Item item) {
        if (item == null)
            return null;
        RecordTable.TableEntry entry = new RecordTable.TableEntry();
        entry.start = item.getStart();
        entry.length = item.getLength();

        entry.createdTime = item.getCreatedTime();
        entry.modifiedTime = item.getModifiedTime();

        if (item instanceof TimedItem)
            entry.length = ((TimedItem) item).span;

        // 设置类型
        if (sameKey(mainItem, item))
            entry.kind = 1;
        else
            entry.kind = 0;

        return entry;
    }

    /**
     * Turns two sets into 0/1 vectors over their union and hands them to similarityScores. Both
     * vectors use the same index for each element, so HashSet iteration order does not matter.
     * Example: a={1,2,3}, b={2,3} gives 0.82, 1.0 and 2. Two empty sets give all zeros.
     */
    public static double[] setSimilarity(Set<Integer> a,
                                         Set<Integer> b) {
        double score[] = {0.0, 0.0, 0.0};

        Set<Integer> all = new HashSet<>();
        all.addAll(a);
        all.addAll(b);

        if (all.size() == 0)
            return score;

        double va[] = new double[all.size()];
        double vb[] = new double[all.size()];
        int count = 0;
        for (Integer obj : all) {
            va[count] = (a.contains(obj) ? 1.0 : 0.0);
            vb[count] = (b.contains(obj) ? 1.0 : 0.0);
            ++count;
        }

        score = similarityScores(va, vb);

        return score;
    }

    /**
     * Same steps as setSimilarity, for sets of Long.
     */
    public static double[] longSetSimilarity(HashSet<Long> a,
                                             HashSet<Long> b) {
        double score[] = {0.0, 0.0, 0.0};

        Set<Long> all = new HashSet<>();
        all.addAll(a);
        all.addAll(b);

        if (all.size() == 0)
            return score;

        double va[] = new double[all.size()];
        double vb[] = new double[all.size()];
        int count = 0;
        for (Long obj : all) {
            va[count] = (a.contains(obj) ? 1.0 : 0.0);
            vb[count] = (b.contains(obj) ? 1.0 : 0.0);
            ++count;
        }

        score = similarityScores(va, vb);

        return score;
    }

    /**
     * Counts the elements of b that are also in a. The sets count as similar unless twice that
     * count falls below 0.618 of their combined size. Example: a={1,2,3}, b={2,3,4} gives 4
     * against 3.708, so true. Two empty sets are similar.
     */
    public static boolean isSimilarSet(HashSet<Long> a,
                                       HashSet<Long> b) {
        int an = a.size();
        int bn = b.isEmpty()?0:b.size();
        int common = 0;

        if (!b.isEmpty()) {
            for (Long t : b) {
                if (a.contains(t)) {
                    ++common;
                }
            }
        }

        int tn = an + bn;

        if (an == 0 && bn == 0)
            return true;

        if ((double) common*2 < ((double)tn*0.618))
            return false;

        return  true;
    }

    // 对记录中的id集进行比较。共同id足够多才认为是相同的记录
    public static boolean similarIds(LocationContext a,
                                     LocationContext b,
                                     double scale) {
        if (a == b)
            return true;

        // extractIds reports through this single slot how many leading slots of its result hold
        // ids. The slot is reused for both calls, so n1 must be read before the second call.
        int number[] = new int[1];
        long ids1[] = extractIds(a, number);
        int n1 = number[0];
        long ids2[] = extractIds(b, number);
        int n2 = number[0];

        if (n1 == 0 && n2 == 0)
            return  true;

        int n=n1+n2;

        // Counts the ids of a that appear in b, and break stops one id from counting twice when b
        // repeats it. Example: {5,7,9} and {7,9,11,13} with scale 0.618 give count 2, so 4 < 4.326
        // and the result is false.
        int count=0;
        if (ids1 != null && ids2 != null) {
            for (int i = 0; i < n1; ++i) {
                for (int j = 0; j < n2; ++j) {
                    if (ids1[i] == ids2[j]) {
                        ++count;
                        break;
                    }
                }
            }
        }

        if ((double)count*2 < ((double)n*scale))
            return false;

        return  true;
    }

    /**
     * Puts the main anchor id first, then each nonzero anchor id that differs from it; repeats
     * among anchors are kept. The array is sized for every anchor, so null or zero anchors leave
     * unused trailing slots, and callers must read only the first number[0] entries. Returns null
     * with count 0 when there are no anchors and no main id.
     */
    public static long[] extractIds(LocationContext a,
                                    int number[]) {
        long ids[] = null;

        long mainId = 0L;
        if (a.anchor != null && a.anchor.id != 0L)
            mainId = a.anchor.id;

        if (a.anchors.size() > 0) {
            int count;
            if (mainId != 0)
                ids = new long[a.anchors.size()+1];
            else
                ids = new long[a.anchors.size()];

            count = 0;
            if (mainId != 0) {
                ids[count] = mainId;
                ++count;
            }

            for (Anchor e : a.anchors) {
                if (e != null && e.id != 0L
                        && e.id != mainId) {
                    ids[count] = e.id;
                    ++count;
                }
            }

            number[0] = count;
        } else if (mainId != 0) {
            ids = new long[1];
            ids[0] = mainId;
            number[0] = 1;
        } else {
            number[0] = 0;
            ids = null;
        }

        return ids;
    }


    /**
     * Identical references match, including two nulls. A null key on a never matches, even against
     * a null key on b.
     */
    public static boolean sameKey(Item a,
                                  Item b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.getKey() == null)
            return false;

        return a.getKey().equals(b.getKey());
    }

    /**
     * Compares the lists position by position, and their sizes must match either way. With
     * withImportantFlag, only positions whose item in a is pinned are checked, so the other
     * positions may differ.
     */
    public static boolean sameItems(List<Item> a,
                                    List<Item> b,
                                    boolean withImportantFlag) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        if (a.size() != b.size())
            return false;

        int n=a.size();
        if (withImportantFlag) {
            for (int i = 0; i < n; ++i)
                if (a.get(i).pinned) {
                    if (!sameKey(a.get(i), b.get(i)))
                        return false;
                }
        } else {
            for (int i = 0; i < n; ++i)
                if (!sameKey(a.get(i), b.get(i)))
                        return false;
        }

        return true;
    }

    /**
     * Two records match when their main items share a key and their item lists agree at a's pinned
     * positions.
     */
    public static boolean sameRecord(LocationContext a,
                                     LocationContext b) {
        if (a == b)
            return true;
        if (!sameKey(a.main, b.main))
            return false;

        return sameItems(a.items, b.items, true);
    }

    /**
     * Returns the cosine similarity, the share of v2's ones that v1 also has, and that shared
     * count. The first two are capped at 1.0 and rounded to two decimals, while the count is not
     * rounded. If v2 holds no 1.0 entry, all three are 0. Example: v1=[1,1,1], v2=[0,1,1] gives
     * 2/sqrt(6)≈0.82, 2/2=1.0 and 2.
     */
    public static double [] similarityScores(double v1[], double v2[]) {
        double sum1 = 0.0;
        double sum2 = 0.0;
        double dot = 0.0;

        int count1 = 0;
        int count2 = 0;

        for (int i = 0; i < v1.length; i++) {
            sum1 += v1[i] * v1[i];
            sum2 += v2[i] * v2[i];

            dot += v1[i] * v2[i];

            // Only exact 1.0 values count, which fits the 0/1 vectors built by the set methods.
            if (v2[i] == 1.0) {
                ++count2;
                if (v1[i] == 1.0)
                    ++count1;
            }
        }

        double score[] = {0.0, 0.0, 0.0};

        if (count2 == 0)
            return score;

        double sim = 0.0;
        sim = dot / (Math.sqrt(sum1) * Math.sqrt(sum2));
        score[0] = sim;

        double ssim = (double) (count1 * 1.0) / (double) (count2 * 1.0);
        score[1] = ssim;

        score[2] = (double)count1;

        for (int i = 0; i < 2; ++i) {
            if (score[i] > 1.0)
                score[i] = 1.0;
            score[i] = Math.round(score[i]*100.0)/100.0;
        }
        return score;
    }
}
