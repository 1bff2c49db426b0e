package com.example.fytfiles;

/** Application resource IDs bundled with the project. */
public final class R {
    private R() {}

    /** Layout resource IDs. */
    public static final class layout {
        /** Main Activity layout ID. */
        public static int activity_main = 0x7f0b001c;

        /** App list item layout ID. */
        public static int item_app = 0x7f0b002f;

        /** Spinner item layout ID. */
        public static int item_spinner = 0x7f0b0030;

        private layout() {}
    }

    /** ID resource IDs. */
    public static final class id {
        /** App action view ID. */
        public static int appAction = 0x7f080051;

        /** App author view ID. */
        public static int appAuthor = 0x7f080052;

        /** App dependencies layout ID. */
        public static int appDependenciesLayout = 0x7f080053;

        /** App description view ID. */
        public static int appDescription = 0x7f080054;

        /** App extensions layout ID. */
        public static int appExtensionsLayout = 0x7f080055;

        /** App icon view ID. */
        public static int appIcon = 0x7f080056;

        /** App name view ID. */
        public static int appName = 0x7f080057;

        /** RecyclerView ID for the apps list. */
        public static int appRecyclerView = 0x7f080058;

        /** App version view ID. */
        public static int appVersion = 0x7f080059;

        /** Icon view ID. */
        public static int icon = 0x7f0800e5;

        /** Search field container ID. */
        public static int searchContainer = 0x7f08018a;

        /** Search field ID. */
        public static int searchField = 0x7f08018b;

        /** Source status view ID. */
        public static int sourceStatus = 0x7f0801a7;

        /** Swipe refresh layout ID. */
        public static int swipeRefreshLayout = 0x7f0801c0;

        /** Generic text view ID. */
        public static int text = 0x7f0801cf;

        /** Version spinner ID. */
        public static int versionSpinner = 0x7f0801f4;

        private id() {}
    }

    /** Drawable resource IDs. */
    public static final class drawable {
        /** Launcher background drawable ID. */
        public static int ic_launcher_background = 0x7f070091;

        /** Launcher foreground drawable ID. */
        public static int ic_launcher_foreground = 0x7f070092;

        /** Overflow menu icon drawable ID. */
        public static int ic_more_vert = 0x7f070096;

        /** Icon placeholder drawable ID. */
        public static int ic_placeholder = 0x7f07009b;

        /** Search field background drawable ID. */
        public static int search_field_background = 0x7f0700e5;

        private drawable() {}
    }

    /** String resource IDs. */
    public static final class string {
        /** Application label string ID. */
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    /** Mipmap resource IDs. */
    public static final class mipmap {
        /** Launcher icon ID. */
        public static int ic_launcher = 0x7f0d0000;

        /** Launcher foreground ID. */
        public static int ic_launcher_foreground = 0x7f0d0001;

        /** Round launcher icon ID. */
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    /** Color resource IDs. */
    public static final class color {
        /** Black color ID. */
        public static int black = 0x7f050021;

        /** Purple 200 color ID. */
        public static int purple_200 = 0x7f0502f5;

        /** Purple 500 color ID. */
        public static int purple_500 = 0x7f0502f6;

        /** Purple 700 color ID. */
        public static int purple_700 = 0x7f0502f7;

        /** Teal 200 color ID. */
        public static int teal_200 = 0x7f050304;

        /** Teal 700 color ID. */
        public static int teal_700 = 0x7f050305;

        /** White color ID. */
        public static int white = 0x7f05030a;

        private color() {}
    }

    /** Style resource IDs. */
    public static final class style {
        /** Application theme style ID. */
        public static int Theme_Fytfiles = 0x7f10022c;

        private style() {}
    }

    /** XML resource IDs. */
    public static final class xml {
        /** Backup rules resource ID. */
        public static int backup_rules = 0x7f120000;

        /** Data extraction rules resource ID. */
        public static int data_extraction_rules = 0x7f120001;

        /** File paths resource ID. */
        public static int file_paths = 0x7f120002;

        private xml() {}
    }
}
