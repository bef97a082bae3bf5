package com.weldazo.android.labsolvents;

public final class R {
    public static final class attr {
        /** 
         * Flag set to true to make GridLayout use default margins between children.
         * 
         * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_useDefaultMargins
         */
        public static final int useDefaultMargins=0x7f010003;
        /** 
         * Property of a child view that defines the row within the grid at which the child's top edge will be placed. Rows in a GridLayout are numbered from 0.
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_Layout_layout_row
         */
        public static final int layout_row=0x7f010006;
        /** 
         * Flag set to true to strictly enforce column order.
         * 
         * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_columnOrderPreserved
         */
        public static final int columnOrderPreserved=0x7f010005;
        /** 
         * Property of a child view that defines the number of columns in the grid that a child should occupy.
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_Layout_layout_columnSpan
         */
        public static final int layout_columnSpan=0x7f010008;
        /** 
         * The alignment mode for grid rows and grid columns.
         * 
         * <p>Must be one of the following constant values.
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
         * <tr><td><code>margins</code></td><td>0</td><td></td></tr>
         * <tr><td><code>bounds</code></td><td>1</td><td></td></tr>
         * </table>
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_alignmentMode
         */
        public static final int alignmentMode=0x7f010000;
        /** 
         * The maximum number of columns to create when automatically positioning children.
         * 
         * <p>Must be an integer value, such as "<code>100</code>".
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_columnCount
         */
        public static final int columnCount=0x7f010002;
        /** 
         * Property of a child view that defines the number of rows in the grid that a child should occupy.
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_Layout_layout_rowSpan
         */
        public static final int layout_rowSpan=0x7f010007;
        /** 
         * Flag set to true to strictly enforce row order.
         * 
         * <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_rowOrderPreserved
         */
        public static final int rowOrderPreserved=0x7f010004;
        /** 
         * The maximum number of rows to create when automatically positioning children.
         * 
         * <p>Must be an integer value, such as "<code>100</code>".
         * 
         * @attr ref com.weldazo.android.labsolvents.R.styleable#GridLayout_rowCount
         */
        public static final int rowCount=0x7f010001;
    }
    public static final class dimen {
        public static final int default_gap=0x7f060000;
    }
    public static final class drawable {
        public static final int actions_atom_abbrev=0x7f020000;
        public static final int actions_atom_dblock=0x7f020001;
        public static final int actions_atom_fblock=0x7f020002;
        public static final int actions_atom_formula=0x7f020003;
        public static final int actions_atom_inline=0x7f020004;
        public static final int actions_atom_minus=0x7f020005;
        public static final int actions_atom_noble=0x7f020006;
        public static final int actions_atom_pblock=0x7f020007;
        public static final int actions_atom_periodic=0x7f020008;
        public static final int actions_atom_plus=0x7f020009;
        public static final int actions_atom_sblock=0x7f02000a;
        public static final int actions_bond_add_two=0x7f02000b;
        public static final int actions_bond_connect=0x7f02000c;
        public static final int actions_bond_disconnect=0x7f02000d;
        public static final int actions_bond_down=0x7f02000e;
        public static final int actions_bond_four=0x7f02000f;
        public static final int actions_bond_insert=0x7f020010;
        public static final int actions_bond_linear=0x7f020011;
        public static final int actions_bond_octa1=0x7f020012;
        public static final int actions_bond_octa2=0x7f020013;
        public static final int actions_bond_one=0x7f020014;
        public static final int actions_bond_sq_plan=0x7f020015;
        public static final int actions_bond_squig=0x7f020016;
        public static final int actions_bond_switch=0x7f020017;
        public static final int actions_bond_tetra1=0x7f020018;
        public static final int actions_bond_tetra2=0x7f020019;
        public static final int actions_bond_three=0x7f02001a;
        public static final int actions_bond_trigonal=0x7f02001b;
        public static final int actions_bond_two=0x7f02001c;
        public static final int actions_bond_up=0x7f02001d;
        public static final int actions_bond_zero=0x7f02001e;
        public static final int actions_context_small_rings=0x7f02001f;
        public static final int actions_data_add=0x7f020020;
        public static final int actions_data_delete=0x7f020021;
        public static final int actions_data_deselect=0x7f020022;
        public static final int actions_data_fit_x=0x7f020023;
        public static final int actions_data_grow=0x7f020024;
        public static final int actions_data_header=0x7f020025;
        public static final int actions_data_hide=0x7f020026;
        public static final int actions_data_insert=0x7f020027;
        public static final int actions_data_large=0x7f020028;
        public static final int actions_data_line=0x7f020029;
        public static final int actions_data_medium=0x7f02002a;
        public static final int actions_data_rename=0x7f02002b;
        public static final int actions_data_schema=0x7f02002c;
        public static final int actions_data_sel_row=0x7f02002d;
        public static final int actions_data_show=0x7f02002e;
        public static final int actions_data_shrink=0x7f02002f;
        public static final int actions_data_small=0x7f020030;
        public static final int actions_data_sort=0x7f020031;
        public static final int actions_data_zoom=0x7f020032;
        public static final int actions_generic_accept=0x7f020033;
        public static final int actions_generic_back=0x7f020034;
        public static final int actions_generic_help=0x7f020035;
        public static final int actions_generic_nothing=0x7f020036;
        public static final int actions_generic_reject=0x7f020037;
        public static final int actions_interop_copy_mol=0x7f020038;
        public static final int actions_interop_email=0x7f020039;
        public static final int actions_interop_export=0x7f02003a;
        public static final int actions_interop_from_scratch=0x7f02003b;
        public static final int actions_interop_image=0x7f02003c;
        public static final int actions_interop_link=0x7f02003d;
        public static final int actions_interop_mfmw=0x7f02003e;
        public static final int actions_interop_mob_reg=0x7f02003f;
        public static final int actions_interop_query=0x7f020040;
        public static final int actions_interop_share_web=0x7f020041;
        public static final int actions_interop_smiles=0x7f020042;
        public static final int actions_interop_to_scratch=0x7f020043;
        public static final int actions_interop_tweet=0x7f020044;
        public static final int actions_main_atom=0x7f020045;
        public static final int actions_main_bond=0x7f020046;
        public static final int actions_main_copy=0x7f020047;
        public static final int actions_main_cut=0x7f020048;
        public static final int actions_main_delete=0x7f020049;
        public static final int actions_main_edit=0x7f02004a;
        public static final int actions_main_interop=0x7f02004b;
        public static final int actions_main_move=0x7f02004c;
        public static final int actions_main_new=0x7f02004d;
        public static final int actions_main_paste=0x7f02004e;
        public static final int actions_main_redo=0x7f02004f;
        public static final int actions_main_sel_all=0x7f020050;
        public static final int actions_main_sel_next=0x7f020051;
        public static final int actions_main_sel_none=0x7f020052;
        public static final int actions_main_sel_prev=0x7f020053;
        public static final int actions_main_sel_side=0x7f020054;
        public static final int actions_main_select=0x7f020055;
        public static final int actions_main_template=0x7f020056;
        public static final int actions_main_undo=0x7f020057;
        public static final int actions_main_view=0x7f020058;
        public static final int actions_main_zoom_fit=0x7f020059;
        public static final int actions_main_zoom_in=0x7f02005a;
        public static final int actions_main_zoom_out=0x7f02005b;
        public static final int actions_move_down=0x7f02005c;
        public static final int actions_move_down_far=0x7f02005d;
        public static final int actions_move_down_lots=0x7f02005e;
        public static final int actions_move_grow=0x7f02005f;
        public static final int actions_move_hflip=0x7f020060;
        public static final int actions_move_join=0x7f020061;
        public static final int actions_move_left=0x7f020062;
        public static final int actions_move_left_far=0x7f020063;
        public static final int actions_move_left_lots=0x7f020064;
        public static final int actions_move_right=0x7f020065;
        public static final int actions_move_right_far=0x7f020066;
        public static final int actions_move_right_lots=0x7f020067;
        public static final int actions_move_rot_m01=0x7f020068;
        public static final int actions_move_rot_m05=0x7f020069;
        public static final int actions_move_rot_m15=0x7f02006a;
        public static final int actions_move_rot_m30=0x7f02006b;
        public static final int actions_move_rot_p01=0x7f02006c;
        public static final int actions_move_rot_p05=0x7f02006d;
        public static final int actions_move_rot_p15=0x7f02006e;
        public static final int actions_move_rot_p30=0x7f02006f;
        public static final int actions_move_shrink=0x7f020070;
        public static final int actions_move_up=0x7f020071;
        public static final int actions_move_up_far=0x7f020072;
        public static final int actions_move_up_lots=0x7f020073;
        public static final int actions_move_vflip=0x7f020074;
        public static final int actions_query_asterisk=0x7f020075;
        public static final int actions_query_atom=0x7f020076;
        public static final int actions_query_bond=0x7f020077;
        public static final int actions_reaction_add_product=0x7f020078;
        public static final int actions_reaction_add_reactant=0x7f020079;
        public static final int actions_reaction_add_reagent=0x7f02007a;
        public static final int actions_reaction_stoich=0x7f02007b;
        public static final int actions_retro_erasor=0x7f02007c;
        public static final int actions_selection_chain=0x7f02007d;
        public static final int actions_selection_cur_element=0x7f02007e;
        public static final int actions_selection_grow=0x7f02007f;
        public static final int actions_selection_ring_blk=0x7f020080;
        public static final int actions_selection_shrink=0x7f020081;
        public static final int actions_selection_sm_ring=0x7f020082;
        public static final int actions_selection_toggle=0x7f020083;
        public static final int actions_selection_uncurrent=0x7f020084;
        public static final int actions_sort_alpha_asc=0x7f020085;
        public static final int actions_sort_alpha_desc=0x7f020086;
        public static final int actions_sort_lock=0x7f020087;
        public static final int actions_sort_mol_sz_asc=0x7f020088;
        public static final int actions_sort_mol_sz_desc=0x7f020089;
        public static final int actions_sort_none=0x7f02008a;
        public static final int actions_template_add=0x7f02008b;
        public static final int actions_template_next=0x7f02008c;
        public static final int actions_template_prev=0x7f02008d;
        public static final int actions_train_atom_delete=0x7f02008e;
        public static final int actions_train_atom_down=0x7f02008f;
        public static final int actions_train_atom_one=0x7f020090;
        public static final int actions_train_atom_three=0x7f020091;
        public static final int actions_train_atom_two=0x7f020092;
        public static final int actions_train_atom_up=0x7f020093;
        public static final int actions_train_bond_delete=0x7f020094;
        public static final int actions_train_bond_down=0x7f020095;
        public static final int actions_train_bond_one=0x7f020096;
        public static final int actions_train_bond_three=0x7f020097;
        public static final int actions_train_bond_two=0x7f020098;
        public static final int actions_train_bond_up=0x7f020099;
        public static final int actions_train_traverse=0x7f02009a;
        public static final int actions_view_carbon_off=0x7f02009b;
        public static final int actions_view_carbon_on=0x7f02009c;
        public static final int actions_view_hydrogen_off=0x7f02009d;
        public static final int actions_view_hydrogen_on=0x7f02009e;
        public static final int actions_view_indices_off=0x7f02009f;
        public static final int actions_view_indices_on=0x7f0200a0;
        public static final int actions_view_mapping_off=0x7f0200a1;
        public static final int actions_view_mapping_on=0x7f0200a2;
        public static final int actions_view_priority_off=0x7f0200a3;
        public static final int actions_view_priority_on=0x7f0200a4;
        public static final int actions_view_ring_id_off=0x7f0200a5;
        public static final int actions_view_ring_id_on=0x7f0200a6;
        public static final int actions_view_stereo_off=0x7f0200a7;
        public static final int actions_view_stereo_on=0x7f0200a8;
        public static final int appicon_chemspider=0x7f0200a9;
        public static final int appicon_labsolvents=0x7f0200aa;
        public static final int appicon_molprime=0x7f0200ab;
        public static final int appicon_tbmobile=0x7f0200ac;
        public static final int glyph_acid=0x7f0200ad;
        public static final int glyph_action=0x7f0200ae;
        public static final int glyph_alcohol=0x7f0200af;
        public static final int glyph_aromatic=0x7f0200b0;
        public static final int glyph_base=0x7f0200b1;
        public static final int glyph_danger=0x7f0200b2;
        public static final int glyph_dipolar=0x7f0200b3;
        public static final int glyph_environ=0x7f0200b4;
        public static final int glyph_ester=0x7f0200b5;
        public static final int glyph_ether=0x7f0200b6;
        public static final int glyph_halogen=0x7f0200b7;
        public static final int glyph_health=0x7f0200b8;
        public static final int glyph_hydrocarbon=0x7f0200b9;
        public static final int glyph_ketone=0x7f0200ba;
        public static final int glyph_nmr=0x7f0200bb;
        public static final int ic_launcher=0x7f0200bc;
        public static final int lab_bench=0x7f0200bd;
        public static final int mmi_backgr=0x7f0200be;
        public static final int mmi_backgr_white=0x7f0200bf;
        public static final int rsc_logo=0x7f0200c0;
    }
    public static final class id {
        public static final int alignBounds=0x7f050000;
        public static final int alignMargins=0x7f050001;
        public static final int left=0x7f050002;
        public static final int right=0x7f050004;
        public static final int button_apply=0x7f050005;
        public static final int text_charge=0x7f050007;
        public static final int label_isotope=0x7f05000f;
        public static final int text_hydrogens=0x7f05000a;
        public static final int text_isotope=0x7f050009;
        public static final int text_symbol=0x7f050006;
        public static final int hscroll=0x7f050003;
        public static final int labSolventsCatalog=0x7f050012;
        public static final int label_charge=0x7f05000c;
        public static final int label_hydrogens=0x7f05000b;
        public static final int text_unpaired=0x7f050008;
        public static final int label_symbol=0x7f05000d;
        public static final int label_unpaired=0x7f05000e;
        public static final int bottom=0x7f050011;
        public static final int top=0x7f050010;
    }
    public static final class layout {
        public static final int atomproperties_landscape=0x7f030000;
        public static final int atomproperties_portrait=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class raw {
        public static final int sketcher_tutorial=0x7f040000;
        public static final int solvents=0x7f040001;
        public static final int templ_aminoacids=0x7f040002;
        public static final int templ_biomolecules=0x7f040003;
        public static final int templ_cagecmplx=0x7f040004;
        public static final int templ_crownethers=0x7f040005;
        public static final int templ_funcgrp=0x7f040006;
        public static final int templ_largerings=0x7f040007;
        public static final int templ_ligbident=0x7f040008;
        public static final int templ_ligmonodent=0x7f040009;
        public static final int templ_ligmultident=0x7f04000a;
        public static final int templ_ligtrident=0x7f04000b;
        public static final int templ_nonplrings=0x7f04000c;
        public static final int templ_rings=0x7f04000d;
        public static final int templ_saccharides=0x7f04000e;
        public static final int templ_termgrp=0x7f04000f;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int hello = 0x7f070000;
        public static final int title_activity_main = 0x7f070002;
    }
    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }
    public static final class styleable {
        /** Attributes declared by the styleable <code>GridLayout</code>. 
           <p>Includes the following attribute(s):</p>
           
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #GridLayout_alignmentMode com.weldazo.android.labsolvents:alignmentMode}</code></td><td>The alignment mode for grid rows and grid columns.</td></tr>
           <tr><td><code>{@link #GridLayout_android_orientation android:orientation}</code></td><td></td></tr>
           <tr><td><code>{@link #GridLayout_columnCount com.weldazo.android.labsolvents:columnCount}</code></td><td>The maximum number of columns to create when automatically positioning children.</td></tr>
           <tr><td><code>{@link #GridLayout_columnOrderPreserved com.weldazo.android.labsolvents:columnOrderPreserved}</code></td><td>Flag set to true to strictly enforce column order.</td></tr>
           <tr><td><code>{@link #GridLayout_rowCount com.weldazo.android.labsolvents:rowCount}</code></td><td>The maximum number of rows to create when automatically positioning children.</td></tr>
           <tr><td><code>{@link #GridLayout_rowOrderPreserved com.weldazo.android.labsolvents:rowOrderPreserved}</code></td><td>Flag set to true to strictly enforce row order.</td></tr>
           <tr><td><code>{@link #GridLayout_useDefaultMargins com.weldazo.android.labsolvents:useDefaultMargins}</code></td><td>Flag set to true to make GridLayout use default margins between children.</td></tr>
           </table>
           @see #GridLayout_alignmentMode
           @see #GridLayout_android_orientation
           @see #GridLayout_columnCount
           @see #GridLayout_columnOrderPreserved
           @see #GridLayout_rowCount
           @see #GridLayout_rowOrderPreserved
           @see #GridLayout_useDefaultMargins
         */
        public static final int[] GridLayout = {
            0x010100c4, 0x7f010000, 0x7f010001, 0x7f010002,
            0x7f010003, 0x7f010004, 0x7f010005
        };
        /** <p>This symbol is the offset where the {@link android.R.attr#orientation}
          attribute's value can be found in the {@link #GridLayout} array.


          <p>Must be one of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>horizontal</code></td><td>0</td><td></td></tr>
          <tr><td><code>vertical</code></td><td>1</td><td></td></tr>
          </table>

          @attr name android:orientation
        */
        public static final int GridLayout_android_orientation = 0;
        /** The alignment mode for grid rows and grid columns.
          <p>Must be one of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>margins</code></td><td>0</td><td></td></tr>
          <tr><td><code>bounds</code></td><td>1</td><td></td></tr>
          </table>
          @attr name com.weldazo.android.labsolvents:alignmentMode
        */
        public static final int GridLayout_alignmentMode = 1;
        /** The maximum number of rows to create when automatically positioning children.
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:rowCount
        */
        public static final int GridLayout_rowCount = 2;
        /** The maximum number of columns to create when automatically positioning children.
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:columnCount
        */
        public static final int GridLayout_columnCount = 3;
        /** Flag set to true to make GridLayout use default margins between children.
          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:useDefaultMargins
        */
        public static final int GridLayout_useDefaultMargins = 4;
        /** Flag set to true to strictly enforce row order.
          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:rowOrderPreserved
        */
        public static final int GridLayout_rowOrderPreserved = 5;
        /** Flag set to true to strictly enforce column order.
          <p>Must be a boolean value, either "<code>true</code>" or "<code>false</code>".
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:columnOrderPreserved
        */
        public static final int GridLayout_columnOrderPreserved = 6;
        /** Attributes that can be used with a <code>GridLayout_Layout</code>.
           <p>Includes the following attribute(s):</p>
           
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #GridLayout_Layout_android_layout_column android:layout_column}</code></td><td></td></tr>
           <tr><td><code>{@link #GridLayout_Layout_android_layout_gravity android:layout_gravity}</code></td><td></td></tr>
           <tr><td><code>{@link #GridLayout_Layout_layout_columnSpan com.weldazo.android.labsolvents:layout_columnSpan}</code></td><td>Property of a child view that defines the number of columns in the grid that a child should occupy.</td></tr>
           <tr><td><code>{@link #GridLayout_Layout_layout_row com.weldazo.android.labsolvents:layout_row}</code></td><td>Property of a child view that defines the row within the grid at which the child's top edge will be placed.</td></tr>
           <tr><td><code>{@link #GridLayout_Layout_layout_rowSpan com.weldazo.android.labsolvents:layout_rowSpan}</code></td><td>Property of a child view that defines the number of rows in the grid that a child should occupy.</td></tr>
           </table>
           @see #GridLayout_Layout_android_layout_column
           @see #GridLayout_Layout_android_layout_gravity
           @see #GridLayout_Layout_layout_columnSpan
           @see #GridLayout_Layout_layout_row
           @see #GridLayout_Layout_layout_rowSpan
         */
        public static final int[] GridLayout_Layout = {
            0x010100b3, 0x0101014c, 0x7f010006, 0x7f010007,
            0x7f010008
        };
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_column} attribute's value can be found in the {@link #GridLayout_Layout} array.
          

          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name android:layout_column
        */
        public static final int GridLayout_Layout_android_layout_column = 1;
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_gravity} attribute's value can be found in the {@link #GridLayout_Layout} array.
          

          <p>Must be one or more (separated by '|') of the following constant values.</p>
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
          <tr><td><code>top</code></td><td>0x30</td><td></td></tr>
          <tr><td><code>bottom</code></td><td>0x50</td><td></td></tr>
          <tr><td><code>left</code></td><td>0x03</td><td></td></tr>
          <tr><td><code>right</code></td><td>0x05</td><td></td></tr>
          <tr><td><code>center_vertical</code></td><td>0x10</td><td></td></tr>
          <tr><td><code>fill_vertical</code></td><td>0x70</td><td></td></tr>
          <tr><td><code>center_horizontal</code></td><td>0x01</td><td></td></tr>
          <tr><td><code>fill_horizontal</code></td><td>0x07</td><td></td></tr>
          <tr><td><code>center</code></td><td>0x11</td><td></td></tr>
          <tr><td><code>fill</code></td><td>0x77</td><td></td></tr>
          </table>

          @attr name android:layout_gravity
        */
        public static final int GridLayout_Layout_android_layout_gravity = 0;
        /** Property of a child view that defines the row within the grid at which the child's top edge will be placed. Rows in a GridLayout are numbered from 0.
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:layout_row
        */
        public static final int GridLayout_Layout_layout_row = 2;
        /** Property of a child view that defines the number of rows in the grid that a child should occupy.
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:layout_rowSpan
        */
        public static final int GridLayout_Layout_layout_rowSpan = 3;
        /** Property of a child view that defines the number of columns in the grid that a child should occupy.
          <p>This may also be a reference to a resource (in the form
          "<code>@[<i>package</i>:]<i>type</i>:<i>name</i></code>") or
          theme attribute (in the form
          "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>")
          containing a value of this type.      
          @attr name com.weldazo.android.labsolvents:layout_columnSpan
        */
        public static final int GridLayout_Layout_layout_columnSpan = 4;
        /** Attributes that can be used with a <code>ViewGroup_MarginLayout</code>.
           <p>Includes the following attribute(s):</p>
           
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ViewGroup_MarginLayout_android_layout_margin android:layout_margin}</code></td><td></td></tr>
           <tr><td><code>{@link #ViewGroup_MarginLayout_android_layout_marginBottom android:layout_marginBottom}</code></td><td></td></tr>
           <tr><td><code>{@link #ViewGroup_MarginLayout_android_layout_marginLeft android:layout_marginLeft}</code></td><td></td></tr>
           <tr><td><code>{@link #ViewGroup_MarginLayout_android_layout_marginRight android:layout_marginRight}</code></td><td></td></tr>
           <tr><td><code>{@link #ViewGroup_MarginLayout_android_layout_marginTop android:layout_marginTop}</code></td><td></td></tr>
           </table>
           @see #ViewGroup_MarginLayout_android_layout_margin
           @see #ViewGroup_MarginLayout_android_layout_marginBottom
           @see #ViewGroup_MarginLayout_android_layout_marginLeft
           @see #ViewGroup_MarginLayout_android_layout_marginRight
           @see #ViewGroup_MarginLayout_android_layout_marginTop
         */
        public static final int[] ViewGroup_MarginLayout = {
            0x010100f6, 0x010100f7, 0x010100f8, 0x010100f9,
            0x010100fa
        };
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_margin} attribute's value can be found in the {@link #ViewGroup_MarginLayout} array.


          @attr name android:layout_margin
        */
        public static final int ViewGroup_MarginLayout_android_layout_margin = 0;
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_marginTop} attribute's value can be found in the {@link #ViewGroup_MarginLayout} array.


          @attr name android:layout_marginTop
        */
        public static final int ViewGroup_MarginLayout_android_layout_marginTop = 2;
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_marginRight} attribute's value can be found in the {@link #ViewGroup_MarginLayout} array.


          @attr name android:layout_marginRight
        */
        public static final int ViewGroup_MarginLayout_android_layout_marginRight = 3;
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_marginLeft} attribute's value can be found in the {@link #ViewGroup_MarginLayout} array.


          @attr name android:layout_marginLeft
        */
        public static final int ViewGroup_MarginLayout_android_layout_marginLeft = 1;
        /** <p>This symbol is the offset where the {@link android.R.attr#layout_marginBottom} attribute's value can be found in the {@link #ViewGroup_MarginLayout} array.


          @attr name android:layout_marginBottom
        */
        public static final int ViewGroup_MarginLayout_android_layout_marginBottom = 4;
    };
}
