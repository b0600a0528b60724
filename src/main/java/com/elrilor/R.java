package com.elrilor;

public final class R {

    public static final class id {
        public static final int description=0x7F0B013B;
        public static final int editText1=0x7F0B00E5;
        public static final int editText2=0x7F0B00E6;
        public static final int editText3=0x7F0B00E7;
        public static final int editText4=0x7F0B00E8;
        public static final int error=0x7F0B00E9;
        public static final int passcodeTitle=0x7F0B00E4;
    }
    public static final class layout {
        public static final int check_passcode_activity=0x7F03002B;
        public static final int passcode_setter_activity=0x7F03006C;
    }
    public static final class string {
        /**
         Title while asking the user to enter his passcode
         *
         */
        public static final int enter_passcode=0x7F0E0096;
        /** Title while asking the user to confirm his passcode
         */
        public static final int confirm_passcode=0x7F0E0078;
        /** Shown when the new passcode conflicts with an existing one */
        public static final int conflictPasscodes=0x7F0E007A;
        /** Dialog description */
        public static final int passcodeDescription=0x7F0E010E;
        /** Shown if the two passcodes don't match */
        public static final int passcode_and_confimation_not_the_same=0x7F0E010F;
        public static final int passcode_description=0x7F0E0110;
        public static final int passcode_error=0x7F0E0111;
        /** Shown when the user enters an incorrect passcode */
        public static final int passcode_incorrect=0x7F0E011D;
    }
    public static final class styleable {
        public static final int FlowLayout[] = { R.attr.horizontal_spacing,
            R.attr.vertical_spacing };
        public static final int FlowLayout_LayoutParams[] = { R.attr.layout_spacing,
            R.attr.breakline };
        /**
        Attributes that can be used with a FlowLayout_LayoutParams.
   */
        public static final int FlowLayout_LayoutParams_breakline = 1;
        public static final int FlowLayout_LayoutParams_layout_spacing = 0;
        /**
        Attributes that can be used with a FlowLayout.
   */
        public static final int FlowLayout_horizontal_spacing = 0;
        public static final int FlowLayout_vertical_spacing = 1;
        public static final int PanelsLayout[] = { R.attr.bottom_layout,
            R.attr.top_layout, R.attr.animation_duration, R.attr.overlap_ratio,
            R.attr.slideable_to_top, R.attr.slideable_to_bottom };
        /**
        Attributes that can be used with a PanelsLayout.
     */
        public static final int PanelsLayout_animation_duration = 2;
        public static final int PanelsLayout_bottom_layout = 0;
        public static final int PanelsLayout_overlap_ratio = 3;
        public static final int PanelsLayout_slideable_to_bottom = 5;
        public static final int PanelsLayout_slideable_to_top = 4;
        public static final int PanelsLayout_top_layout = 1;
    };
    public static final class attr {
        public static final int animation_duration=0x7F0100CB;
        public static final int bottom_layout=0x7F0100C9;
        public static final int breakline=0x7F0100B2;
        public static final int horizontal_spacing=0x7F0100AF;
        public static final int layout_spacing=0x7F0100B1;
        public static final int overlap_ratio=0x7F0100CC;
        public static final int slideable_to_bottom=0x7F0100CE;
        public static final int slideable_to_top=0x7F0100CD;
        public static final int top_layout=0x7F0100CA;
        public static final int vertical_spacing=0x7F0100B0;
    }
}
