package com.ixdaria.obc.core;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Customisation of the product for one installation, read by ServerConfigHandler from the
 * attributes of the GUI element of APP_HOME/custom.xml: "force-impersonation" and the languages
 * left out of the language list ("hide-language-en" ...), each "true" to set it. Without the file
 * nothing is customised.
 */
public class CustomInfo
{
	private final HashSet<String> hidden = new HashSet<String>();
	private boolean forceImpersonation = false;
	private boolean winAuthAllowed = false;

	public CustomInfo()
	{
	}

	public CustomInfo(File customFile) throws IOException, SAXException
	{
		if (customFile != null && customFile.exists())
		{
			try
			{
				SAXParserFactory.newInstance().newSAXParser().parse(customFile, new ServerConfigHandler(this));
			}
			catch (ParserConfigurationException e)
			{
				throw new SAXException(e);
			}
		}
	}

	private void setHidden(String language, boolean hide)
	{
		if (hide)
		{
			hidden.add(language);
		}
		else
		{
			hidden.remove(language);
		}
	}

	public void setForceImpersonation(boolean forceImpersonation)
	{
		this.forceImpersonation = forceImpersonation;
	}

	public boolean isForceImpersonation()
	{
		return forceImpersonation;
	}

	public boolean isWinAuthAllowed()
	{
		return winAuthAllowed;
	}

	public void setHideLanguageEn(boolean hide)
	{
		setHidden("English", hide);
	}

	public boolean isEnglishDisabled()
	{
		return hidden.contains("English");
	}

	public void setHideLanguageBg(boolean hide)
	{
		setHidden("Bulgarian", hide);
	}

	public boolean isBulgarianDisabled()
	{
		return hidden.contains("Bulgarian");
	}

	public void setHideLanguageCa(boolean hide)
	{
		setHidden("Catalan", hide);
	}

	public boolean isCatalanDisabled()
	{
		return hidden.contains("Catalan");
	}

	public void setHideLanguageCs(boolean hide)
	{
		setHidden("Czech", hide);
	}

	public boolean isCzechDisabled()
	{
		return hidden.contains("Czech");
	}

	public void setHideLanguageDa(boolean hide)
	{
		setHidden("Danish", hide);
	}

	public boolean isDanishDisabled()
	{
		return hidden.contains("Danish");
	}

	public void setHideLanguageDe(boolean hide)
	{
		setHidden("German", hide);
	}

	public boolean isGermanDisabled()
	{
		return hidden.contains("German");
	}

	public void setHideLanguageEl(boolean hide)
	{
		setHidden("Greek", hide);
	}

	public boolean isGreekDisabled()
	{
		return hidden.contains("Greek");
	}

	public void setHideLanguageEs(boolean hide)
	{
		setHidden("Spanish", hide);
	}

	public boolean isSpanishDisabled()
	{
		return hidden.contains("Spanish");
	}

	public void setHideLanguageEu(boolean hide)
	{
		setHidden("Basque", hide);
	}

	public boolean isBasqueDisabled()
	{
		return hidden.contains("Basque");
	}

	public void setHideLanguageFi(boolean hide)
	{
		setHidden("Finnish", hide);
	}

	public boolean isFinnishDisabled()
	{
		return hidden.contains("Finnish");
	}

	public void setHideLanguageFr(boolean hide)
	{
		setHidden("French", hide);
	}

	public boolean isFrenchDisabled()
	{
		return hidden.contains("French");
	}

	public void setHideLanguageHe(boolean hide)
	{
		setHidden("Hebrew", hide);
	}

	public boolean isHebrewDisabled()
	{
		return hidden.contains("Hebrew");
	}

	public void setHideLanguageHu(boolean hide)
	{
		setHidden("Hungarian", hide);
	}

	public boolean isHungarianDisabled()
	{
		return hidden.contains("Hungarian");
	}

	public void setHideLanguageNl(boolean hide)
	{
		setHidden("Dutch", hide);
	}

	public boolean isDutchDisabled()
	{
		return hidden.contains("Dutch");
	}

	public void setHideLanguageIs(boolean hide)
	{
		setHidden("Icelandic", hide);
	}

	public boolean isIcelandicDisabled()
	{
		return hidden.contains("Icelandic");
	}

	public void setHideLanguageIt(boolean hide)
	{
		setHidden("Italian", hide);
	}

	public boolean isItalianDisabled()
	{
		return hidden.contains("Italian");
	}

	public void setHideLanguageIw(boolean hide)
	{
		setHidden("HebrewIw", hide);
	}

	public boolean isHebrewIwDisabled()
	{
		return hidden.contains("HebrewIw");
	}

	public void setHideLanguageJa(boolean hide)
	{
		setHidden("Japanese", hide);
	}

	public boolean isJapaneseDisabled()
	{
		return hidden.contains("Japanese");
	}

	public void setHideLanguageKo(boolean hide)
	{
		setHidden("Korean", hide);
	}

	public boolean isKoreanDisabled()
	{
		return hidden.contains("Korean");
	}

	public void setHideLanguageLt(boolean hide)
	{
		setHidden("Lithuanian", hide);
	}

	public boolean isLithuanianDisabled()
	{
		return hidden.contains("Lithuanian");
	}

	public void setHideLanguageNo(boolean hide)
	{
		setHidden("Norwegian", hide);
	}

	public boolean isNorwegianDisabled()
	{
		return hidden.contains("Norwegian");
	}

	public void setHideLanguagePl(boolean hide)
	{
		setHidden("Polish", hide);
	}

	public boolean isPolishDisabled()
	{
		return hidden.contains("Polish");
	}

	public void setHideLanguagePtPt(boolean hide)
	{
		setHidden("PortuguesePortugal", hide);
	}

	public boolean isPortuguesePortugalDisabled()
	{
		return hidden.contains("PortuguesePortugal");
	}

	public void setHideLanguagePtBr(boolean hide)
	{
		setHidden("PortugueseBrazil", hide);
	}

	public boolean isPortugueseBrazilDisabled()
	{
		return hidden.contains("PortugueseBrazil");
	}

	public void setHideLanguageRo(boolean hide)
	{
		setHidden("Romanian", hide);
	}

	public boolean isRomanianDisabled()
	{
		return hidden.contains("Romanian");
	}

	public void setHideLanguageRu(boolean hide)
	{
		setHidden("Russian", hide);
	}

	public boolean isRussianDisabled()
	{
		return hidden.contains("Russian");
	}

	public void setHideLanguageSl(boolean hide)
	{
		setHidden("Slovenian", hide);
	}

	public boolean isSlovenianDisabled()
	{
		return hidden.contains("Slovenian");
	}

	public void setHideLanguageSv(boolean hide)
	{
		setHidden("Swedish", hide);
	}

	public boolean isSwedishDisabled()
	{
		return hidden.contains("Swedish");
	}

	public void setHideLanguageTh(boolean hide)
	{
		setHidden("Thai", hide);
	}

	public boolean isThaiDisabled()
	{
		return hidden.contains("Thai");
	}

	public void setHideLanguageThTh(boolean hide)
	{
		setHidden("ThaiTh", hide);
	}

	public boolean isThaiThDisabled()
	{
		return hidden.contains("ThaiTh");
	}

	public void setHideLanguageTr(boolean hide)
	{
		setHidden("Turkish", hide);
	}

	public boolean isTurkishDisabled()
	{
		return hidden.contains("Turkish");
	}

	public void setHideLanguageUk(boolean hide)
	{
		setHidden("Ukrainian", hide);
	}

	public boolean isUkrainianDisabled()
	{
		return hidden.contains("Ukrainian");
	}

	public void setHideLanguageZhTw(boolean hide)
	{
		setHidden("TraditionalChinese", hide);
	}

	public boolean isTraditionalChineseDisabled()
	{
		return hidden.contains("TraditionalChinese");
	}

	public void setHideLanguageZhCn(boolean hide)
	{
		setHidden("SimplifiedChinese", hide);
	}

	public boolean isSimplifiedChineseDisabled()
	{
		return hidden.contains("SimplifiedChinese");
	}
}
