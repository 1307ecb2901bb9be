/*
 * Holds static lookup tables that describe sprite images; the class has no behaviour of its own.
 * spriteNames and spriteSizes are parallel arrays, so the same index selects a name and its size
 * row. For example, "s_logo_210x174" matches {210, 174, -1} and "g_rock3_147x129_70" matches {147,
 * 129, 70}. That shows each size row repeats the width, height and optional trailing number
 * encoded in the name. spriteCodes is read by position, and each non-negative value is an index
 * into these tables. Editing one table therefore means editing the matching position in the
 * others.
 */
package com.lannolor.fantasydefense;

/**
 * Sprite resource tables: names, frame sizes and index mappings.
 */
public final class EntityRenderer {

    /** Entry counts per group of spriteNames. */
    public static int[] groupCounts = {0, 1, 139, 120, 0};

    /**
     * Sprite resource names. The suffix gives the frame size and, for some, an extra number.
     */
    public static String[] spriteNames =
    {
        "s_logo_210x174", "m_dailyrewardbackground_240x320", "m_wmtlo3_242x216", "m_wmtlo2_242x216", "m_wmtlo1_242x216",
        "m_wrapico_50x50", "m_shopcastleico_64x60", "m_prawo_97x231", "m_lewo_94x238", "m_shopcampaignes_76x72",
        "m_spinshelf_120x163", "m_shopcourtain_68x262", "m_szarfa_239x70", "m_shopdragon_93x85", "m_shophydra_93x80",
        "m_shopcampaign3_212x68", "m_shopcampaign2_212x68", "m_shopcampaign1_212x68", "m_wmshop_81x83", "m_prawo2_94x117",
        "m_elfka_89x123", "m_lewo2_94x114", "m_dailyreward_117x88", "m_shopcounter_240x42", "m_shopwyvern_61x79",
        "m_dziad2_96x99", "m_icons_45x45", "m_frryc_76x95", "m_shoprack_229x30", "m_txtwindow_180x37",
        "m_shopgems3_60x53", "m_hill_147x41", "m_mskeleton_77x76", "m_wrapicons_26x26", "m_icocastle_45x60",
        "m_shopcannon_53x50", "m_icounits_45x55", "m_dziad2anim_45x35", "m_icocamp_35x67", "m_shopgems2_52x44",
        "m_specialities_33x33", "m_shopballista_43x50", "m_zaslonka2_57x70", "m_shoppal_61x64", "m_wmcastle_48x40",
        "m_shopelf_59x64", "m_shoptile2_240x15", "m_elix3_32x56", "m_wmmarker3_59x59", "m_wmmarker2_59x59",
        "m_wmmarker1_59x59", "m_elix2_31x56", "m_shopcatapult_41x42", "m_icocrystals_42x41", "m_shopprice_95x35",
        "m_elix1_29x54", "m_icoelixirs_33x47", "m_elix6_28x55", "m_elix8_30x47", "m_elix7_30x47",
        "m_elix4_26x54", "m_loadingcatle_59x47", "m_wmarrow2down_51x50", "m_shopwarlock_47x54", "m_updateicon_50x50",
        "m_twittericon_50x50", "m_recommendicon_50x50", "m_profileicon_50x50", "m_playicon_50x50", "m_newsicon_50x50",
        "m_moregamesicon_50x50", "m_leaderboardsicon_50x50", "m_homeicon_50x50", "m_helpicon_50x50", "m_facebookicon_50x50",
        "m_billingicon_50x50", "m_shopgems1_36x33", "m_elix5_22x53", "m_specialitywindow_48x48", "m_mcastle_48x47",
        "m_elix2b_25x45", "m_shopgates_54x40", "m_slogo_59x36", "m_elix1b_24x44", "m_elix3b_25x41",
        "m_spinwskaznik_78x24", "m_zaslonka3_27x69", "m_shoptile3_28x65", "m_elix4b_21x43", "m_spinlight_30x60",
        "m_summaryicons_17x20", "m_wmtarcze_20x23", "m_shopgems0_27x25", "m_wmflag_17x24", "m_wzorek_37x30",
        "m_pathf_111x10", "m_strz_18x19", "m_zaslonka_14x70", "m_statisticsline_93x10", "m_wmarrowshadow_43x21",
        "m_questionmark_23x39", "m_shoptile1_37x24", "m_icospecialities_15x18", "m_wrapscroll_13x20", "m_wmcloudbig1_44x17",
        "m_cloudbig_44x17", "m_cloudbig3_44x17", "m_notice_19x19", "m_flag2_18x13", "m_statistics_86x8",
        "m_dziadowebrwi_38x18", "m_flag1_16x14", "m_shoptxtwinedge_5x126", "m_kursor_31x20", "m_przewijka_13x44",
        "m_wmarrow2up_27x21", "m_wzorek2_21x26", "m_padlock_20x27", "m_wmcloudsmall1_37x14", "m_cloudsmall_37x14",
        "m_cloudsmall3_37x14", "m_shoptxtwinedge2_5x94", "m_active_21x21", "m_wmarrow2shop_22x20", "m_castleicon_23x19",
        "m_arrow2_19x21", "m_achiev_19x20", "m_wrapscrollmiddle_13x23", "m_icocrystal_18x14", "m_shoptxtwin_10x7",
        "m_icotower_14x15", "m_zabki_7x13", "m_shoparrows_7x8", "m_sparkles_7x7", "m_harrow_10x9",
        "m_shopscroll_5x5", "m_shopscrollup_5x5", "m_shopscrolldown_5x5", "m_loadingbar_1x7", "m_loading_1x3",
        "g_splashscreen_240x320", "g_achievementicons_46x46", "g_fireelemental_86x69", "g_castle2_245x186", "g_castle_246x180",
        "g_castle3_246x180", "g_warlock_68x65", "g_iceelemental_75x65", "g_sorcerer_64x58", "g_paladin_63x73",
        "g_fxdeathmoney_65x69", "g_hydra_108x100", "g_elf_60x61", "g_deathknight_65x55", "g_victory_171x163",
        "g_defeat_175x154", "g_skeleton_64x49", "g_archer_59x53", "g_road_57x36", "g_road3_57x36",
        "g_road2_57x36", "g_defender_50x53", "g_wiwerna_76x69", "g_dragon_90x76", "g_rock3_147x129_70",
        "g_cannon_59x44", "g_rock1_144x124_30", "g_orc_54x41", "g_demon_72x60", "g_leavesbig_149x114_50",
        "g_paperup_242x52", "g_pasekui_240x52", "g_fontbasic_160x75", "g_fxaura_76x37", "g_catapult_41x37",
        "g_unitchoice_70x74", "g_witch_56x45", "g_portal_33x71", "g_ballistaanim_42x44", "g_tree3_87x106_74",
        "g_fxice_30x27", "g_castleresist_194x45", "g_drake_57x38", "g_waveheads_32x34", "g_upgradeselection_46x46",
        "g_tree1_72x87_34", "g_potions_22x30", "g_gates_50x36", "g_font_7x12", "g_ghost_31x38",
        "g_plant1_73x63_51", "g_tiles_57x36", "g_tiles3_57x36", "g_tiles2_57x36", "g_cursor_57x36",
        "g_plant2_55x74_53", "g_mushroom1_59x67_54", "g_rock2_69x57_31", "g_waveboss_61x32", "g_moneywindow_111x35",
        "g_fontfr_148x25", "g_skullstone1_69x52_33", "g_dragonfx1_29x30", "g_mushroom2_50x67_52", "g_leavessmall_63x53_56",
        "g_achieveshadow2_56x59", "g_rock4_59x52_71", "g_fxfire_23x22", "g_fontpt_120x25", "g_castleflag3_37x26",
        "g_castleflag2_37x26", "g_castleflag1_37x26", "g_paperedge_12x237", "g_fontit_93x25", "g_stone1_38x60_32",
        "g_fontes_86x25", "g_achievement_46x46", "g_plant3_45x47_76", "g_resistline_135x7", "g_gravestone_43x43_72",
        "g_cannonfx_33x26", "g_iconsui_25x22", "g_numbers_9x14", "g_numbers2_9x14", "g_marker_36x40",
        "g_lavalake_57x25_73", "g_achievtxt1_183x7", "g_achieveshadow_183x7", "g_fontde_50x25", "g_ballistafx_22x28",
        "g_fxpoison_28x14", "g_lava1_35x32_77", "g_rose1_35x32_35", "g_skull_32x34_75", "g_statisticsicons_17x16",
        "g_pebbles_39x27_55", "g_flowersw1_33x30_37", "g_catapultfx_22x15", "g_flowersw2_34x23_38", "g_rose2_27x28_36",
        "g_fontpl_7x12", "g_lava3_30x25_79", "g_hydrafx_22x17", "g_lava2_36x20_78", "g_wiwernafx_14x17",
        "g_bubblesanim_13x13", "g_flowersw3_28x23_39", "g_lava4_23x27_80", "g_flowersw4_21x25_40", "g_lvlstars_13x12",
        "g_strzalkatutorial_19x20", "g_upgrade_23x16", "g_shadow_28x4", "g_shadows3_28x4", "g_shadows2_28x4",
        "g_achievtxt2_7x32", "g_arrow_18x10", "g_separator_3x26", "g_poison_7x9", "g_dot_4x4"
    };

    /** Per entry of spriteNames: frame width, frame height and the extra number from the name, or -1. */
    public static int[][] spriteSizes =
    {
        {210, 174, -1}, {240, 320, -1}, {242, 216, -1}, {242, 216, -1}, {242, 216, -1},
        {50, 50, -1}, {64, 60, -1}, {97, 231, -1}, {94, 238, -1}, {76, 72, -1},
        {120, 163, -1}, {68, 262, -1}, {239, 70, -1}, {93, 85, -1}, {93, 80, -1},
        {212, 68, -1}, {212, 68, -1}, {212, 68, -1}, {81, 83, -1}, {94, 117, -1},
        {89, 123, -1}, {94, 114, -1}, {117, 88, -1}, {240, 42, -1}, {61, 79, -1},
        {96, 99, -1}, {45, 45, -1}, {76, 95, -1}, {229, 30, -1}, {180, 37, -1},
        {60, 53, -1}, {147, 41, -1}, {77, 76, -1}, {26, 26, -1}, {45, 60, -1},
        {53, 50, -1}, {45, 55, -1}, {45, 35, -1}, {35, 67, -1}, {52, 44, -1},
        {33, 33, -1}, {43, 50, -1}, {57, 70, -1}, {61, 64, -1}, {48, 40, -1},
        {59, 64, -1}, {240, 15, -1}, {32, 56, -1}, {59, 59, -1}, {59, 59, -1},
        {59, 59, -1}, {31, 56, -1}, {41, 42, -1}, {42, 41, -1}, {95, 35, -1},
        {29, 54, -1}, {33, 47, -1}, {28, 55, -1}, {30, 47, -1}, {30, 47, -1},
        {26, 54, -1}, {59, 47, -1}, {51, 50, -1}, {47, 54, -1}, {50, 50, -1},
        {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1},
        {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1}, {50, 50, -1},
        {50, 50, -1}, {36, 33, -1}, {22, 53, -1}, {48, 48, -1}, {48, 47, -1},
        {25, 45, -1}, {54, 40, -1}, {59, 36, -1}, {24, 44, -1}, {25, 41, -1},
        {78, 24, -1}, {27, 69, -1}, {28, 65, -1}, {21, 43, -1}, {30, 60, -1},
        {17, 20, -1}, {20, 23, -1}, {27, 25, -1}, {17, 24, -1}, {37, 30, -1},
        {111, 10, -1}, {18, 19, -1}, {14, 70, -1}, {93, 10, -1}, {43, 21, -1},
        {23, 39, -1}, {37, 24, -1}, {15, 18, -1}, {13, 20, -1}, {44, 17, -1},
        {44, 17, -1}, {44, 17, -1}, {19, 19, -1}, {18, 13, -1}, {86, 8, -1},
        {38, 18, -1}, {16, 14, -1}, {5, 126, -1}, {31, 20, -1}, {13, 44, -1},
        {27, 21, -1}, {21, 26, -1}, {20, 27, -1}, {37, 14, -1}, {37, 14, -1},
        {37, 14, -1}, {5, 94, -1}, {21, 21, -1}, {22, 20, -1}, {23, 19, -1},
        {19, 21, -1}, {19, 20, -1}, {13, 23, -1}, {18, 14, -1}, {10, 7, -1},
        {14, 15, -1}, {7, 13, -1}, {7, 8, -1}, {7, 7, -1}, {10, 9, -1},
        {5, 5, -1}, {5, 5, -1}, {5, 5, -1}, {1, 7, -1}, {1, 3, -1},
        {240, 320, -1}, {46, 46, -1}, {86, 69, -1}, {245, 186, -1}, {246, 180, -1},
        {246, 180, -1}, {68, 65, -1}, {75, 65, -1}, {64, 58, -1}, {63, 73, -1},
        {65, 69, -1}, {108, 100, -1}, {60, 61, -1}, {65, 55, -1}, {171, 163, -1},
        {175, 154, -1}, {64, 49, -1}, {59, 53, -1}, {57, 36, -1}, {57, 36, -1},
        {57, 36, -1}, {50, 53, -1}, {76, 69, -1}, {90, 76, -1}, {147, 129, 70},
        {59, 44, -1}, {144, 124, 30}, {54, 41, -1}, {72, 60, -1}, {149, 114, 50},
        {242, 52, -1}, {240, 52, -1}, {160, 75, -1}, {76, 37, -1}, {41, 37, -1},
        {70, 74, -1}, {56, 45, -1}, {33, 71, -1}, {42, 44, -1}, {87, 106, 74},
        {30, 27, -1}, {194, 45, -1}, {57, 38, -1}, {32, 34, -1}, {46, 46, -1},
        {72, 87, 34}, {22, 30, -1}, {50, 36, -1}, {7, 12, -1}, {31, 38, -1},
        {73, 63, 51}, {57, 36, -1}, {57, 36, -1}, {57, 36, -1}, {57, 36, -1},
        {55, 74, 53}, {59, 67, 54}, {69, 57, 31}, {61, 32, -1}, {111, 35, -1},
        {148, 25, -1}, {69, 52, 33}, {29, 30, -1}, {50, 67, 52}, {63, 53, 56},
        {56, 59, -1}, {59, 52, 71}, {23, 22, -1}, {120, 25, -1}, {37, 26, -1},
        {37, 26, -1}, {37, 26, -1}, {12, 237, -1}, {93, 25, -1}, {38, 60, 32},
        {86, 25, -1}, {46, 46, -1}, {45, 47, 76}, {135, 7, -1}, {43, 43, 72},
        {33, 26, -1}, {25, 22, -1}, {9, 14, -1}, {9, 14, -1}, {36, 40, -1},
        {57, 25, 73}, {183, 7, -1}, {183, 7, -1}, {50, 25, -1}, {22, 28, -1},
        {28, 14, -1}, {35, 32, 77}, {35, 32, 35}, {32, 34, 75}, {17, 16, -1},
        {39, 27, 55}, {33, 30, 37}, {22, 15, -1}, {34, 23, 38}, {27, 28, 36},
        {7, 12, -1}, {30, 25, 79}, {22, 17, -1}, {36, 20, 78}, {14, 17, -1},
        {13, 13, -1}, {28, 23, 39}, {23, 27, 80}, {21, 25, 40}, {13, 12, -1},
        {19, 20, -1}, {23, 16, -1}, {28, 4, -1}, {28, 4, -1}, {28, 4, -1},
        {7, 32, -1}, {18, 10, -1}, {3, 26, -1}, {7, 9, -1}, {4, 4, -1}
    };

    // Mapping to sprite table indices, -1 where unset
    public static int[] spriteCodes =
    {
        -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,166,197,214,201,185,232,239,236,238,246,
        248,-1,-1,-1,-1,-1,-1,-1,-1,-1,169,190,203,195,196,235,204,-1,-1,-1,
        -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,164,206,219,225,179,233,217,231,243,241,
        247
    };

    /**
     * The private constructor stops instances from being created, because every member is a public
     * static table reached through the class name. These arrays are public and not final, so any
     * code can replace or change them at runtime.
     */
    private EntityRenderer() {
    }

}
