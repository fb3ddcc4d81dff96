// Stand-in for the host platform: the base of grids; holds the state class of a grid (its selected rows).
package kd.bos.form.control;

public class AbstractGrid {

    public static class GridState {
        private final int[] selectedRows;

        public GridState(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
