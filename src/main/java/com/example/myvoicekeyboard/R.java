package com.example.myvoicekeyboard;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black;
        public static int purple_200;
        public static int purple_500;
        public static int purple_700;
        public static int teal_200;
        public static int teal_700;
        public static int white;
        static {
            black = 2131034145;
            purple_200 = 2131035058;
            purple_500 = 2131035059;
            purple_700 = 2131035060;
            teal_200 = 2131035073;
            teal_700 = 2131035074;
            white = 2131035077;
        }

        private color() {
        }
    }

    public static final class drawable {
        public static int header_box;
        public static int ic_browser_back;
        public static int ic_browser_forward;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int input_box;
        public static int ipmax_logo;
        public static int logo_bg;
        static {
            header_box = 2131165318;
            ic_browser_back = 2131165320;
            ic_browser_forward = 2131165321;
            ic_launcher_background = 2131165333;
            ic_launcher_foreground = 2131165334;
            input_box = 2131165344;
            ipmax_logo = 2131165345;
            logo_bg = 2131165346;
        }

        private drawable() {
        }
    }

    public static final class id {
        public static int buttonClearSide;
        public static int buttonDelayDown;
        public static int buttonDelayUp;
        public static int buttonDict;
        public static int buttonDiscover;
        public static int buttonDoubleClick;
        public static int buttonLeftClick;
        public static int buttonManual;
        public static int buttonMenu;
        public static int buttonMic;
        public static int buttonMode;
        public static int buttonReset;
        public static int buttonRightClick;
        public static int buttonScrollDown;
        public static int buttonScrollUp;
        public static int buttonShortcut;
        public static int buttonShortcut2;
        public static int checkAuto;
        public static int checkInvertScroll;
        public static int dialogAddress;
        public static int dialogId;
        public static int dialogPassword;
        public static int editInput;
        public static int headerPc;
        public static int imageLogo;
        public static int keyBackspace;
        public static int keyDelete;
        public static int keyDown;
        public static int keyEnter;
        public static int keyLeft;
        public static int keyPageDown;
        public static int keyPageUp;
        public static int keyRight;
        public static int keyUp;
        public static int panelKeys;
        public static int panelMouse;
        public static int panelWrite;
        public static int root;
        public static int rowAuto;
        public static int rowButtons;
        public static int rowMain;
        public static int rowPcInfo;
        public static int scrollMain;
        public static int seekSpeed;
        public static int slotMain;
        public static int slotMini;
        public static int slotWrite;
        public static int textAppName;
        public static int textClock;
        public static int textDelay;
        public static int textPcInfo;
        public static int textPcName;
        public static int textPcState;
        public static int textStatus;
        public static int touchpad;
        static {
            buttonClearSide = 2131230825;
            buttonDelayDown = 2131230826;
            buttonDelayUp = 2131230827;
            buttonDict = 2131230828;
            buttonDiscover = 2131230829;
            buttonDoubleClick = 2131230830;
            buttonLeftClick = 2131230831;
            buttonManual = 2131230832;
            buttonMenu = 2131230833;
            buttonMic = 2131230834;
            buttonMode = 2131230835;
            buttonReset = 2131230837;
            buttonRightClick = 2131230838;
            buttonScrollDown = 2131230839;
            buttonScrollUp = 2131230840;
            buttonShortcut = 2131230841;
            buttonShortcut2 = 2131230842;
            checkAuto = 2131230855;
            checkInvertScroll = 2131230856;
            dialogAddress = 2131230895;
            dialogId = 2131230896;
            dialogPassword = 2131230897;
            editInput = 2131230921;
            headerPc = 2131230961;
            imageLogo = 2131230977;
            keyBackspace = 2131230989;
            keyDelete = 2131230990;
            keyDown = 2131230991;
            keyEnter = 2131230992;
            keyLeft = 2131230993;
            keyPageDown = 2131230994;
            keyPageUp = 2131230995;
            keyRight = 2131230996;
            keyUp = 2131230997;
            panelKeys = 2131231119;
            panelMouse = 2131231120;
            panelWrite = 2131231121;
            root = 2131231149;
            rowAuto = 2131231151;
            rowButtons = 2131231152;
            rowMain = 2131231153;
            rowPcInfo = 2131231154;
            scrollMain = 2131231164;
            seekSpeed = 2131231177;
            slotMain = 2131231191;
            slotMini = 2131231192;
            slotWrite = 2131231193;
            textAppName = 2131231241;
            textClock = 2131231242;
            textDelay = 2131231243;
            textPcInfo = 2131231245;
            textPcName = 2131231246;
            textPcState = 2131231247;
            textStatus = 2131231251;
            touchpad = 2131231271;
        }

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main;
        public static int dialog_connect;
        static {
            activity_main = 2131427356;
            dialog_connect = 2131427373;
        }

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;
        static {
            ic_launcher = 2131558400;
            ic_launcher_round = 2131558401;
        }

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name;
        static {
            app_name = 2131689500;
        }

        private string() {
        }
    }

    public static final class style {
        public static int ArrowKeyButton;
        public static int BrowserKeyButton;
        public static int KeyButton;
        public static int Theme_MyVoiceKeyboard;
        static {
            ArrowKeyButton = 2131755019;
            BrowserKeyButton = 2131755308;
            KeyButton = 2131755312;
            Theme_MyVoiceKeyboard = 2131755859;
        }

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules;
        public static int data_extraction_rules;
        public static int tablet_input_method;
        public static int update_file_paths;
        static {
            backup_rules = 2131886080;
            data_extraction_rules = 2131886081;
            tablet_input_method = 2131886087;
            update_file_paths = 2131886088;
        }

        private xml() {
        }
    }
}
