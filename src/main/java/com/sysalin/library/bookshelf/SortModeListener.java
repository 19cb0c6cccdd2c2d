package com.sysalin.library.bookshelf;

/**
 * Told by EpubBookListActivity when the user picks another shelf sort mode ("bookshelf.sort_mode":
 * 0 reading time, 1 book name, 2 author name).
 */
public interface SortModeListener {
	void onSortModeChanged(int sortMode);
}
