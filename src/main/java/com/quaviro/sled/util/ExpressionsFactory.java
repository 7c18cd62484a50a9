package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat faces: each face is written in the text as its name, such as "[微笑]", and shown as its
 * picture. Type 2 is the face set of the pickers (ExpressionsLayout); other types have no faces.
 */
public class ExpressionsFactory {

	public static final int TYPE_FACE = 2;

	/** Face names and their pictures, in picker order. */
	protected static final Object[] FACES = {
			"[微笑]", R.drawable.core_face_01, "[撇嘴]", R.drawable.core_face_02, "[色]", R.drawable.core_face_03, "[发呆]", R.drawable.core_face_04,
			"[得意]", R.drawable.core_face_05, "[流泪]", R.drawable.core_face_06, "[害羞]", R.drawable.core_face_07, "[闭嘴]", R.drawable.core_face_08,
			"[睡]", R.drawable.core_face_09, "[大哭]", R.drawable.core_face_10, "[尴尬]", R.drawable.core_face_11, "[发怒]", R.drawable.core_face_12,
			"[调皮]", R.drawable.core_face_13, "[呲牙]", R.drawable.core_face_14, "[惊讶]", R.drawable.core_face_15, "[难过]", R.drawable.core_face_16,
			"[酷]", R.drawable.core_face_17, "[冷汗]", R.drawable.core_face_18, "[抓狂]", R.drawable.core_face_19, "[吐]", R.drawable.core_face_20,
			"[偷笑]", R.drawable.core_face_21, "[可爱]", R.drawable.core_face_22, "[白眼]", R.drawable.core_face_23, "[傲慢]", R.drawable.core_face_24,
			"[饥饿]", R.drawable.core_face_25, "[困]", R.drawable.core_face_26, "[惊恐]", R.drawable.core_face_27, "[流汗]", R.drawable.core_face_28,
			"[憨笑]", R.drawable.core_face_29, "[大兵]", R.drawable.core_face_30, "[奋斗]", R.drawable.core_face_31, "[咒骂]", R.drawable.core_face_32,
			"[疑问]", R.drawable.core_face_33, "[嘘]", R.drawable.core_face_34, "[晕]", R.drawable.core_face_35, "[折磨]", R.drawable.core_face_36,
			"[衰]", R.drawable.core_face_37, "[骷髅]", R.drawable.core_face_38, "[敲打]", R.drawable.core_face_39, "[再见]", R.drawable.core_face_40,
			"[擦汗]", R.drawable.core_face_41, "[抠鼻]", R.drawable.core_face_42, "[鼓掌]", R.drawable.core_face_43, "[糗大了]", R.drawable.core_face_44,
			"[坏笑]", R.drawable.core_face_45, "[左哼哼]", R.drawable.core_face_46
	};

	/** Size of a face at scale 1, a little above the default text size. */
	protected static final float FACE_SIZE_DP = 22;

	protected static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	private static ExpressionsFactory instance;

	protected final HashMap<Integer, Integer> posMapRes = new HashMap<Integer, Integer>();
	protected final HashMap<Integer, String> posMapName = new HashMap<Integer, String>();
	protected final HashMap<String, Integer> nameMapRes = new HashMap<String, Integer>();

	protected ExpressionsFactory() {
		for (int i = 0; i < FACES.length / 2; i++) {
			String name = (String) FACES[i * 2];
			Integer res = (Integer) FACES[i * 2 + 1];
			posMapRes.put(i, res);
			posMapName.put(i, name);
			nameMapRes.put(name, res);
		}
	}

	public static synchronized ExpressionsFactory getInstance() {
		if (instance == null)
			instance = new ExpressionsFactory();
		return instance;
	}

	/** Picker position -> picture of each face of the type, or null for a type without faces. */
	public HashMap<Integer, Integer> getPosMapRes(int expType) {
		return expType == TYPE_FACE ? posMapRes : null;
	}

	/** Picker position -> name of each face of the type, or null for a type without faces. */
	public HashMap<Integer, String> getPosMapName(int expType) {
		return expType == TYPE_FACE ? posMapName : null;
	}

	public SpannableStringBuilder parseExpressionsOfContent(int expType, String content) {
		return parseExpressionsOfContent(expType, content, 1f);
	}

	/**
	 * The content with every known face name covered by its picture, sized FACE_SIZE_DP times
	 * scale. Unknown names in brackets stay text. Null content gives null.
	 */
	public SpannableStringBuilder parseExpressionsOfContent(int expType, String content, float scale) {
		if (content == null)
			return null;
		SpannableStringBuilder ssb = new SpannableStringBuilder(content);
		if (expType != TYPE_FACE)
			return ssb;
		Context context = CMBaseApplication.Instance;
		int size = (int) (UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, FACE_SIZE_DP) * scale);
		Matcher matcher = FACE_PATTERN.matcher(content);
		while (matcher.find()) {
			Integer res = nameMapRes.get(matcher.group());
			if (res == null)
				continue;
			Drawable drawable = context.getResources().getDrawable(res);
			drawable.setBounds(0, 0, size, size);
			ssb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}
}
