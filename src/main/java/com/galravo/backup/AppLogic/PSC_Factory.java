/*
 * Picks a device configuration class from a text token naming the platform, model and firmware,
 * and returns a new instance of it. A static map, filled once when the class loads, links
 * upper-cased tokens to configuration classes. getConfiguration first tries the whole "__"-joined
 * token and then ever shorter prefixes, then tries each single part from last to first, and
 * finally falls back to the default entry. The three-argument overload only builds such a token
 * and passes it on. Each call creates a new object reflectively, so callers never share an
 * instance.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DbManagment;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class PSC_Factory {
	
	/**
	 * Separator between the parts of a token; it is used both to join parts and as the regular
	 * expression for splitting them, which works because it has no regex metacharacters.
	 */
	public final static String CLASS_DELIMITER="__";
	public final static String DEFAULT_CONFIG_TOKEN="DEFAULT_CONFIG";
	public final static String IDEN_DEFAULT_CONFIG_TOKEN="IDEN_DEFAULT_CONFIG";
	
	/**
	 * Stores the key upper-cased, so a later put whose key differs only in case replaces the
	 * earlier class; returns the class previously held under that key, or null.
	 */
	public  static Class put(String key, Class value) {
		return configMap.put(key.toUpperCase(), value);
	}

	/**
	 * A null key gives null instead of throwing, and upper-casing the key makes every lookup
	 * case-insensitive against keys stored by put.
	 */
	public static Class get(String key) {
		return key==null? null : 	configMap.get(key.toUpperCase());
	}
	public static void putAll(Map<? extends String, ? extends Class> m) {
		configMap.putAll(m);
	}
	
/**
 * Java runs static initializers in the order they appear in the source, so this map must be
 * declared before the static block below; otherwise the puts there would hit a null map.
 */
private static  HashMap<String, Class> configMap=new HashMap<String,Class>();
static {
	
    // Keys written in mixed case, such as "n9" or "Nokia", are stored upper-cased ("N9", "NOKIA")
    // by put.
    put("DEFAULT_CONFIG", DefConfig.class);
    put("IDEN_DEFAULT_CONFIG", IdenDefConfig.class);
	put("SAMSUNG", Samsung_GT.class);
	put("GALAXY", Samsung_Galaxy.class);
    put("GT-I9000", Samsung_GT_I9000.class);
    put("GT-N7000", Samsung_GT_N7000.class);
    put("GT-I9000T", Samsung_GT_I9000.class);
    
    put("GT-I9100", Samsung_GT_I9100.class);
    put("GT-I9100T", Samsung_GT_I9100.class);
    
    put("GT-S5360T", Samsung_GT_S5570.class);
    put("GT-S5570B", Samsung_GT_S5570.class);
    put("GT-S5570", Samsung_GT_S5570.class);
    put("GT-S5570I", Samsung_GT_S5570.class);
    put("GT-B7510B", Samsung_GT_B7510.class);
    put("GT-S5660", Samsung_GT_S5660.class);
    put("GT-I8150T", Samsung_GT_I8150T.class);
    put("GT-I8150", Samsung_GT_I8150T.class);
    put("GT-I9300", Samsung_GT_I9300.class);
    put("GT-I8190N", Samsung_GT_I9300.class);
    put("GT-I8190", Samsung_GT_I9300.class);
    put("GT-I9070", Samsung_GT_I9070.class);
    put("GT-P7500", Samsung_GT_P7500.class);
    put("GT-N7100", Samsung_GT_N7300.class);
    put("GT-I9500", Samsung_GT_I9500.class);
    put("SAMSUNG-SGH-I337", Samsung_GT_I9500.class);
    put("GT-I9295", Samsung_GT_I9500.class);
    put("SM-G900F", Samsung_SM_G900F.class);
    put("SM-G900H", Samsung_SM_G900F.class);
    put("SM-N900", Samsung_GT_N7300.class);
    put("SM-N910F", Samsung_SM_N910F.class);
    put("SM-N7505", Samsung_SM_G900F.class);
    put("GT-S7580L", Samsung_GT_I9300.class);
    put("GT-I7105", Samsung_GT_I9300.class);
    put("GT-I9515", Samsung_GT_I9500.class);
    put("SM-G7105", Samsung_GT_I9300.class);
    put("SM-G313F", Samsung_SM_313F.class);
    put("SM-G130M", Samsung_GT_I9300.class);
    put("SM-E500F", Samsung_SM_E500.class);
    put("SM-A300F", Samsung_SM_E500.class);

    put("SM-J100FN", Samsung_GT_I9300.class);
    put("SM-E700F", Samsung_GT_I9300.class);
    put("SM-G920F", Samsung_SM_G920.class);
    put("SM-J500F", Samsung_SM_E500.class);
    put("SM-J700F", Samsung_SM_E500.class);
    put("SM-A510F", Samsung_SM_A510.class);
    put("SM-J120F", Samsung_SM_A510.class);
    put("SM-G930F", Samsung_SM_G930.class);
    put("SM-G935F", Samsung_SM_G930.class);
    put("SM-G950F", Samsung_SM_G930.class);
    put("SM-N960F", Samsung_SM_G930.class);
    put("SM-G970F", Samsung_SM_G930.class);
    put("SM-J710F", Samsung_SM_J710F.class);
    put("SM-J510F", Samsung_SM_J710F.class);

    put("SM-A520F", Samsung_SM_A520F.class);
    put("SM-A750GN", Samsung_SM_A520F.class);
   
    put("SM-G935F", Samsung_SM_G930.class);
    put("SM-N920C", Samsung_SM_G920.class);
    


    put("SM-G955F", Samsung_SM_J710F.class);
    
    put("SM-N950F", Samsung_SM_J710F.class);
    
    put("O2_DE", HTC.class);
    put("HTC_ISR", HTC_ISR.class);
    
    put("HTC One V", HTC_One.class);
    put("HTC One X", HTC_One.class);
    put("HTC One S", HTC_One.class);
    put("HTC LEGEND", HTC_Legend.class);
    
    put("HTC ONE", HTC_One_New.class);
    put("HTC Desire 610", HTC_Desire_610.class);
    put("HTC Desire 816", HTC_Desire_610.class);
    put("HTC Desire 820", HTC_Desire_610.class);
    put("HTC Desire EYE", HTC_Desire_610.class);
    put("HTC 10", HTC10.class);
    put("HTC Desire 530", HTC10.class);
    put("HTC Desire 10 lifestyle", HTC10.class);
    
    put("X10I", Sony_Ericsson_X10i.class);
    put("E15A", Sony_Ericsson_X8.class);
    put("R800A", Sony_Ericsson_R800.class);
    put("ST21A", Sony_Ericsson_ST21.class);
    put("SEMC", Sony_Ericsson.class);
    put("SONY", Sony.class);
    put("ST27I", Sony.class);
    put("C1504", Sony_Xperia_E.class);
    put("C6603", Sony_Xperia_Z.class);
    put("LT26I", Sony_Xperia_S.class);
    put("C1904", Sony_Xperia_Z.class);
    put("C6902", Sony_Xperia_C6902.class);
    put("D5303", Sony_D5303.class);
    put("D5803", Sony_D2004.class);
    put("D2004", Sony_D2004.class);
    put("D2303", Sony_D2004.class);
    put("D2306", Sony_D2004.class);
    put("E2303", Sony_D2004.class);
    put("E2306", Sony_D2004.class); 
    put("E6653", Sony_D2004.class); 
    put("E6853", Sony_D2004.class);
    put("F3311", Sony_F3311.class);
    put("F3111", Sony_F3111.class);
    put("F5121", Sony_F5121.class);
    put("G8141", Sony_G8141.class);
    put("G3311", Sony_F3311.class);
    put("G3121", Sony_G8141.class);
    
    put("LGE", LG.class);
    put("LG-P500", LG_P500.class);
    put("LG-P500H", LG_P500.class);
    put("LG-P970H", LG_P970h.class);
    put("LG-P690F", LG_P690f.class);
    put("LG-P705F", LG_P705f.class);
    put("LG-P705", LG_P705.class);
    put("LG-P714", LG_P705.class);
    put("LG-E400F", LG_E400.class);
    put("LG-P768", LG_P768.class);
    put("LG-E975K", LG_E975.class);
    put("LG-E460F", LG_E460f.class);
    put("LG-E425F", LG_E460f.class);
    put("LG-E450F", LG_E460f.class);
     put("LG-D802", LG_D802.class);
    put("LG-D855", LG_D620.class);
    put("LG G3 D855", LG_D620.class);
    put("LG-D958", LG_D958.class);
    put("LG-D683", LG_D683.class);
    put("LG-D620", LG_D620.class);
    put("LG-D722", LG_D620.class);
    put("LG-H955", LG_D620.class);
    put("LG-H440n", LG_D620.class);
    put("LG-H440", LG_D620.class);
    put("LG-H815", LG_D620.class);
    put("LG-H340n", LG_D620.class);
    put("LG-H340", LG_D620.class);
     put("LG-H735", LG_D620.class);
    put("LG-H960", LG_D620.class);
    put("LG-H410", LG_D620.class);
    
    put("LG-H850", LG_D850.class);
    put("LG-H840", LG_D850.class);
    put("LG-K520", LG_K520.class);
    put("LG-M250", LG_M250.class);
    put("LG-H870", LG_H870.class);
    put("LG-M700", LG_M700.class);
    put("LG-H930", LG_H930.class);
    
    put("GiONEE", GiOnee.class);
    put("Gini", GiOnee.class);
    put("BBL7505", GiOnee.class);
    put("S4_PRO", Gini_S4_Pro.class);
    
    
    put("N7", Gini_S4_Pro.class);
    put("N8", Gini_N8.class);
    
    put("n9", Gini_N8.class);
    
    put("MOTOROLA-XT502", Motorola_XT502.class);
    put("I1X", Motorola_i1X.class);
    // This model token maps to the same class that a null token selects when the Iden flag is set.
    put("MOTOROLA_I1", IdenDefConfig.class); //That would be default
    put("MOTO", Motorola.class);
    put("MOTO_HEBR", Motorola_heb.class);
    put("XT910", Motorola_XT910.class);
    put("MB860", Motorola_MB860.class);
    put("MotoA953", Motorola_MA953.class);
    put("MB525", Motorola_MB252.class);
    
    //Moto Second Generation
    put("XT1072", MotorolaNew.class);
    put("XT1562", MotorolaNew.class);
    
    put("HUAWEI", Huawei.class);
    put("Pelephone-Y530-U00", Huawei_Y300.class);
    put("HUAWEI Y300-0151", Huawei_Y300.class);
    put("HUAWEI G510-0251", Huawei_G510.class);
    put("G630-U251", Huawei_G630.class);
    put("HUAWEI P6-U06", Huawei_P6_U06.class);
    put("HUAWEI P7-L10", Huawei_P7_L10.class);
    put("HUAWEI G6-L22", Huawei_G510.class);
    put("HUAWEI MT7-L09", Huawei_P7_L10.class);
    put("HUAWEI GRA-L09", Huawei_P7_L10.class);
    put("HUAWEI CRR-L09", Huawei_P7_L10.class);
    put("EVA-L09", Huawei_P7_L10.class);
    put("ALE-L02", Huawei_P7_L10.class);
    put("CAM-L21", Huawei_CAM_L21.class);
    put("VTR-L29", Huawei_VTR_L29.class);
    put("WAS-LX1", Huawei_VTR_L29.class);
    put("VKY-L29", Huawei_VTR_L29.class);
    put("ELE-L29", Huawei_ELE_L29.class);
   
    
    put("TCT", Alcatel.class);
    put("ALCATEL_ONE_TOUCH_918M", Alcatel_918M.class);
    put("ALCATEL_ONE_TOUCH_996", Alcatel_996.class);
    put("ORANGE_INFINITY_996", Alcatel_996.class);
    put("ALCATEL ONE TOUCH 6033M", Alcatel_IdolUltra.class);
    put("6050Y", Alcatel_Idol2S.class);
    put("ONE TOUCH 6012A", Alcatel_IdolMini.class);
    put("ALCATEL ONE TOUCH 6040X", Alcatel_6040X.class);
    put("Infinity POP", Alcatel_InfinityPOP.class);
    put("orange infinity 8008X", Alcatel_InfinityPOP.class);
    put("cp200_orange", Alcatel_CP200.class);
    put("5065X", Alcatel_5065X.class);
  
    
    put("GOOGLE", Google.class);
    put("Nexus 7", ASUS_Nexus7.class);
    put("Nexus 4", LG_Nexus4.class);
    put("Nexus 5", LG_Nexus5.class);
    
    put("LifeWatch V", Qcom_LifeWatchV.class);
    
    put("BLADE III_IL", ZTE_BladeIII.class);
    put("Kis T3", ZTE_KisT3.class);
    put("Baker", ZTE_Baker.class);
    put("Blade Vec 4G", ZTE_Blade_Vec.class);
    put("ZTE Blade Vec 4G", ZTE_Blade_Vec.class);
    
    put("Blade S6", ZTE_Blade_S6.class);
    put("ZTE B2016", ZTE_B2016.class);
    
    put("HTC One_M8", HTC_ONE_M8.class);
    put("HTC One M9", HTC_ONE_M8.class);
    
    put("ALCATEL ONE TOUCH 5036A", Alcatel_OneTouchPop.class );
    
    put("S40", Cat_S40.class );
    
    put("Xiaomi", Xiaomi.class);
    
    put("Nokia", Nokia.class);
}
/**
 * main factory function: resolves a platform token to a configuration,
 * first by stripping trailing "__" parts, then by trying each part from the end
 * @param p_token
 * @return
 * @throws Exception 
 */
public static IConfig getConfiguration(String p_token) throws Exception {
	// Stays null until one of the lookup passes finds a match; a null here at the end selects the
	// default.
	Class config=null;
	BackupLog.log(Level.INFO,PSC_Factory.class,"getConfiguration","Searching for platform token: "+p_token);
	
	// A null token skips both searches; the DbManagment.isIden flag chooses between the two
	// default entries.
	if(p_token==null)
		return  DbManagment.isIden ? (IConfig)configMap.get(IDEN_DEFAULT_CONFIG_TOKEN).newInstance() :
			(IConfig)get(DEFAULT_CONFIG_TOKEN).newInstance();
	// Upper-case once here; token keeps the full string for the second pass, because p_token is
	// shortened in the loop.
	p_token=p_token.toUpperCase();
	String token=new String(p_token);
	// Prefix pass: tries the whole token, then cuts it back at each "__" from the right. For
	// "7__SEMC__X10I" it tries "7__SEMC__X10I", "7__SEMC" and "7", and then stops because
	// lastIndexOf returns -1 and the string becomes empty. Because prefixes are tried first,
	// "SAMSUNG__GT-I9300" resolves to the "SAMSUNG" entry before the model key is ever looked at.
	while((config==null) && (p_token.length()>0)) {
		config=get(p_token);
		int h=p_token.lastIndexOf(CLASS_DELIMITER);
		p_token=p_token.substring(0, h==-1?0:h);
	}
	// Part pass, run only when no prefix matched: parts are tried from the last to the first.
	// "7__SEMC__X10I" splits into ["7","SEMC","X10I"], and "X10I" hits the X10i class first, so
	// the later part wins over the earlier "SEMC".
	if(config==null) {
		String[] sarr=token.split(CLASS_DELIMITER);
		for(int i=sarr.length-1;i>=0;i--) {
		    config=get(sarr[i]);
		    if(config!=null)
			break;
		}
	}
	// A token where no prefix and no single part matches gets the general default, whatever the
	// Iden flag says.
	if(config==null) {
		config=get(DEFAULT_CONFIG_TOKEN);
	}
	// Creates the instance reflectively, so each registered class needs an accessible no-argument
	// constructor; instantiation errors or a failed cast reach the caller as exceptions.
	return (IConfig) config.newInstance();
}

/**
 * 
 * @param platform
 * @param model
 * @param fw
 * @return
 * @throws Exception
 */
public static IConfig getConfiguration(String platform,String model,String fw) throws Exception {
	// The "__" separator is added only when an earlier part is present, and parts are trimmed. For
	// example, platform " SEMC ", model "X10i" and fw null give "SEMC__X10i", while a null
	// platform with model "GT-I9000" and fw "8" gives "GT-I9000__8".
	String key=(platform!=null?platform.trim() :"")
	    +(model!=null? ((platform!=null ? CLASS_DELIMITER:"")+model.trim()):"")
	    +(fw!=null? ((model!=null || platform!=null ? CLASS_DELIMITER:"")+fw.trim()):"");
	return getConfiguration(key);
}

/**
 * Small manual run of the lookup paths: a part-pass match, a direct default key and a lower-case
 * model token; any exception is only printed.
 */
public static void main(String[] args) {
    try {
	IConfig config=getConfiguration("7__SEMC__X10i");
	config=getConfiguration(DEFAULT_CONFIG_TOKEN);
	// "8__GT-I9000" fails the prefix pass and then matches on its last part "GT-I9000" in the part
	// pass.
	config=getConfiguration("8__gt-i9000");
	// Exercises the returned configuration's account-description lookups, both by enum type and by
	// a pair of account strings.
	config.getAccountDescription(IConfig.AccountDescriptionType.PHONE);
	config.getAccountDescription("vnd.sec.contact.phone", "vnd.sec.contact.phone");
    } catch (Exception e) {
	e.printStackTrace();
    }
}
}
