/*
 * Holds integer identifiers for Android style and theme resources, one static final int per named
 * style, so code can refer to a style by field name instead of a literal number. Each field is set
 * once, in the static initializer.
 */
package com.google.android.material;

/**
 * It is abstract, so it is never instantiated and serves only as a holder of static fields.
 */
public abstract class R$style {
    /**
     * These finals get their values in the static block rather than at declaration, so they are
     * not compile-time constants and are read from this class at run time.
     */
    public static final int ShapeAppearance_M3_Sys_Shape_Corner_Full;
    public static final int TextAppearance_AppCompat_Caption;
    public static final int TextAppearance_Design_Tab;
    public static final int TextAppearance_MaterialComponents_Badge;
    public static final int Theme_Design_Light_BottomSheetDialog;
    public static final int Widget_AppCompat_AutoCompleteTextView;
    public static final int Widget_Design_BottomSheet_Modal;
    public static final int Widget_Design_TabLayout;
    public static final int Widget_Design_TextInputEditText;
    public static final int Widget_Design_TextInputLayout;
    public static final int Widget_Material3_SideSheet;
    public static final int Widget_MaterialComponents_Badge;
    public static final int Widget_MaterialComponents_BottomAppBar;
    public static final int Widget_MaterialComponents_Button;
    public static final int Widget_MaterialComponents_Chip_Action;
    public static final int Widget_MaterialComponents_CompoundButton_CheckBox;
    public static final int Widget_MaterialComponents_CompoundButton_RadioButton;
    public static final int Widget_MaterialComponents_MaterialButtonToggleGroup;
    public static final int Widget_MaterialComponents_MaterialCalendar;
    public static final int Widget_MaterialComponents_TimePicker_Clock;
    public static final int Widget_MaterialComponents_Toolbar;

    static {
        // The assignment order differs from the declaration order, which is harmless because no
        // statement reads another field. Every value is distinct, so no two names share an
        // identifier.
        Widget_Design_TabLayout = 2132018005;
        Widget_Design_TextInputEditText = 2132018006;
        Widget_Design_TextInputLayout = 2132018007;
        TextAppearance_AppCompat_Caption = 2132017582;
        Widget_AppCompat_AutoCompleteTextView = 2132017932;
        Widget_Material3_SideSheet = 2132018144;
        ShapeAppearance_M3_Sys_Shape_Corner_Full = 2132017536;
        TextAppearance_Design_Tab = 2132017646;
        Widget_Design_BottomSheet_Modal = 2132017999;
        TextAppearance_MaterialComponents_Badge = 2132017683;
        Widget_MaterialComponents_Badge = 2132018184;
        Widget_MaterialComponents_BottomAppBar = 2132018185;
        Widget_MaterialComponents_Button = 2132018193;
        Widget_MaterialComponents_CompoundButton_CheckBox = 2132018217;
        Widget_MaterialComponents_CompoundButton_RadioButton = 2132018218;
        Widget_MaterialComponents_MaterialButtonToggleGroup = 2132018225;
        Widget_MaterialComponents_MaterialCalendar = 2132018226;
        Widget_MaterialComponents_Toolbar = 2132018293;
        Widget_MaterialComponents_TimePicker_Clock = 2132018285;
        Theme_Design_Light_BottomSheetDialog = 2132017728;
        // Every blank final above must be assigned exactly once in this block, or the class will
        // not compile.
        Widget_MaterialComponents_Chip_Action = 2132018207;
    }
}
