package unnamed;

/**
 * A list that sorts itself through its own size, comparison and swap.
 */
public abstract class ListSorter
{
    public abstract int size();

    public abstract boolean isLess(int index1, int index2);

    public abstract void swap(int index1, int index2);

    /**
     * Insertion sort: equal elements keep their order.
     */
    public static void sort(ListSorter list)
    {
        for (int i = 1, n = list.size(); i < n; i++)
            for (int j = i; j > 0 && list.isLess(j, j - 1); j--)
                list.swap(j, j - 1);
    }
}
