/*
 * Lists the selectable app appearances, each pairing a suffix, a display label, an icon name and a
 * drawable resource.
 */
package cn.renvevia.localvault

import kotlin.enums.EnumEntries

/**
 * In every entry the suffix equals the constant's own name, while iconName is a separate Chinese
 * label for the picture.
 */
enum class AppearanceOption(
    val suffix: String,
    val label: String,
    val iconName: String,
    val icon: Int
) {
    /**
     * Default is the only entry using vault_icon; every other entry uses a drawable prefixed with
     * appearance_.
     */
    Default("Default", "本地隐私柜", "锁", R.drawable.vault_icon),
    Journal("Journal", "手账", "手账本", R.drawable.appearance_journal),
    Bookmark("Bookmark", "书签", "书签夹", R.drawable.appearance_bookmark),
    Grid("Grid", "方格", "四色方格", R.drawable.appearance_grid),
    Leaf("Leaf", "拾叶", "叶子", R.drawable.appearance_leaf),
    Peak("Peak", "山行", "山峰", R.drawable.appearance_peak),
    Cup("Cup", "茶记", "茶杯", R.drawable.appearance_cup),
    Moon("Moon", "晚安日记", "新月", R.drawable.appearance_moon),
    /**
     * Sun is the only entry whose label and iconName are the same text.
     */
    Sun("Sun", "晴日", "晴日", R.drawable.appearance_sun),
    Wave("Wave", "潮汐", "海浪", R.drawable.appearance_wave),
    Music("Music", "音乐手记", "音符", R.drawable.appearance_music),
    Clock("Clock", "时光簿", "时钟", R.drawable.appearance_clock),
    Compass("Compass", "行程本", "指南针", R.drawable.appearance_compass),
    Flower("Flower", "花事", "花瓣", R.drawable.appearance_flower),
    Cloud("Cloud", "云笺", "云朵", R.drawable.appearance_cloud),
    Pencil("Pencil", "随手记", "铅笔", R.drawable.appearance_pencil),
    Folder("Folder", "资料夹", "文件夹", R.drawable.appearance_folder),
    Camera("Camera", "光影集", "相机", R.drawable.appearance_camera),
    Sprout("Sprout", "种植日记", "幼苗", R.drawable.appearance_sprout),
    Plane("Plane", "旅行清单", "纸飞机", R.drawable.appearance_plane),
    Calendar("Calendar", "日历本", "日历", R.drawable.appearance_calendar),
    List("List", "待办清单", "清单", R.drawable.appearance_list),
    Ticket("Ticket", "票夹", "票根", R.drawable.appearance_ticket),
    Headphones("Headphones", "听音室", "耳机", R.drawable.appearance_headphones),
    Palette("Palette", "调色板", "画盘", R.drawable.appearance_palette),
    Basket("Basket", "采购单", "提篮", R.drawable.appearance_basket),
    Lamp("Lamp", "阅读灯", "台灯", R.drawable.appearance_lamp),
    Map("Map", "漫步地图", "地图", R.drawable.appearance_map),
    Pages("Pages", "读书笔记", "书页", R.drawable.appearance_pages),
    Rain("Rain", "听雨", "雨滴", R.drawable.appearance_rain);

    companion object {
        /**
         * Despite its name, names holds the enum constants themselves in declaration order, not
         * their strings, so callers read suffix or label from each entry.
         */
        val names: EnumEntries<AppearanceOption> = entries
    }
}
