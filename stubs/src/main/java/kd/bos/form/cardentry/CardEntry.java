// Stand-in for the host platform's card entry (kd.bos): an entry whose rows are shown as cards; its
// rows, selection and listeners are those of an entry grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
