package app.context;

import app.model.Anchor;
import app.model.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A location record: its items, the main item, the main anchor (null when there is none) and the
 * other anchors seen with it.
 */
public class LocationContext {
    public List<Item> items = new ArrayList<>();
    public Item main;
    public Anchor anchor;
    public List<Anchor> anchors = new ArrayList<>();
}
