/*
 * Builds a JasperReports design in code for a tabular summary sub-report: page styles, parameters,
 * a query, one report field per column, an optional group header, a page header row of column
 * labels and one detail row of formatted cells. Callers create it with a locale and a map of
 * column id to ColumnData, add parameters, the query and any optional settings such as header
 * text, null text, date format, icon or group column, then call addDetails and finally getDesign.
 * addDetails runs the steps in a fixed order: addFields sets the page and column widths, addGroup
 * reads those widths, and addPageHeader computes the extra per-column width that the detail loop
 * then reuses so header and detail cells line up. Column widths come from the data type of each
 * column, and each cell expression is built as Java source text around a $F{} reference to the
 * field's safe name.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.jasperreports.engine.base.JRBaseReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.ModeEnum;
import net.sf.jasperreports.engine.type.PositionTypeEnum;
import net.sf.jasperreports.engine.type.ScaleImageEnum;
import net.sf.jasperreports.engine.type.SplitTypeEnum;
import net.sf.jasperreports.engine.type.StretchTypeEnum;
import net.sf.jasperreports.engine.type.VerticalImageAlignEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;
import net.sf.jasperreports.engine.util.JRStringUtil;

public class SummarySubReport
{
	/**
	 * The design that every add method writes into; getDesign hands out this same object, so calls
	 * made after getDesign still change what the caller holds.
	 */
	private JasperDesign jasperDesign = null;
	private JRDesignStyle normalStyle = null;
	private JRDesignStyle boldStyle = null;
	private JRDesignStyle italicStyle = null;    	
	private JRDesignStyle titleBoldStyle = null;
	private JRDesignStyle bigBoldStyle = null;
	/**
	 * Shown in place of null or blank strings and of null or zero dates; it is spliced inside
	 * double-quoted literals in the generated expressions, and replaceNullValueAs escapes new
	 * values for that reason.
	 */
	private String default_null_value = "Not Assigned";
	private String summaryHeaderIcon = "sample_icon.gif";
	/**
	 * Column id to ColumnData; every id in a columnIds list must be a key here, because each
	 * lookup is cast and dereferenced with no check, so an unknown id throws NullPointerException.
	 * The DISPLAY_NAME of these entries is overwritten with its escaped form by addFields,
	 * addGroup, addPageHeader and addDetails.
	 */
	private HashMap col_details = null;
	/**
	 * Base cell widths per data type before excess_width is added; Text and Object columns take
	 * twice textfield_size.
	 */
	private int textfield_size = 100;
	private int datefield_size = 100;
	private int timefield_size = 100;
	private int numberfield_size = 100;
	private int max_width = 0;
	/**
	 * Page width minus 40, set by setMaxWidth and also used as the design's column width;
	 * addPageHeader lowers it by 10 while computing excess_width and adds the 10 back before it
	 * returns.
	 */
	private int column_width = 0;
	/**
	 * Extra width added to each column so the row fills the page; it is computed by addPageHeader
	 * and read by the detail loop in addDetails, so the header must be built before the detail
	 * cells.
	 */
	private int excess_width = 0;
	private String locale = "en";
	/**
	 * The default single space trims to empty, which means no title box and a 2-unit page header
	 * band.
	 */
	private String header_text = " ";
	private ColumnData group_column = null;
	/**
	 * Also the fallback pattern passed to ReportUtil.sanitizeDateFormat when a supplied pattern is
	 * sanitized.
	 */
	private String dformat = "MM-dd-yyyy HH:mm";
	
	/**
	 * The locale is stored before addStyle runs because addStyle picks the PDF font and encoding
	 * from it; page width and column width stay unset until addDetails calls setMaxWidth through
	 * addFields.
	 */
	public SummarySubReport(String locale, HashMap col_details) throws Exception {
		this.col_details = col_details;
		this.locale = locale;
		jasperDesign = new JasperDesign();
		jasperDesign.setName("SummarySubReport");
		jasperDesign.setPageHeight(842);
		jasperDesign.setColumnSpacing(0);
		jasperDesign.setLeftMargin(4);
		jasperDesign.setRightMargin(4);
		jasperDesign.setTopMargin(5);
		jasperDesign.setBottomMargin(0);	
		addStyle();
	}
	
	public JasperDesign getDesign() throws Exception {
		return jasperDesign;
	}

	/**
	 * Escaped here because the value ends up inside string literals of group and detail
	 * expressions.
	 */
	public void replaceNullValueAs(String default_null_value) {
		this.default_null_value = ReportUtil.getInstance().escapeSpecialCharacters(default_null_value);
	}
	
	/**
	 * Stored unescaped and escaped only when the title box is built; a blank or whitespace-only
	 * value hides the title box and shrinks the header band.
	 */
	public void setHeaderText(String header_text)
	{
		this.header_text = header_text;
	}

	//Total width of the given columns, before any excess width is added
	private int getSubReportWidth(ArrayList columnIds) throws Exception {
		int total_width = 0;
		int width = 0;
		ColumnData column = null;

		// Sums the base widths only; for example, a String, a Date and a Text column with the
		// default sizes give 100 + 100 + 200 = 400.
		for(int i=0;i<columnIds.size();i++)
		{
			column = (ColumnData)col_details.get(columnIds.get(i));
			if("java.lang.String".equals(column.DATA_TYPE)){
				width = textfield_size;
			}
			else if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)){
				width = textfield_size;
				width*=2;
			}
			else if("java.util.Date".equals(column.DATA_TYPE)){
				width = datefield_size;
			}
			else if("java.sql.Time".equals(column.DATA_TYPE)){
				width = timefield_size;
			}
			else{
				width = numberfield_size;
			}
			total_width+=width;
		}
		return total_width;
	}

	public void setDateFormat(String dformat){
		// Null or blank input is ignored and the current pattern kept; any other value is
		// sanitized, with the default pattern used as the fallback.
		if(dformat != null && !dformat.trim().equals("")){
			this.dformat = ReportUtil.sanitizeDateFormat(dformat, "MM-dd-yyyy HH:mm");
		}
	}

	/**
	 * Builds the page header band: one label per column placed left to right, plus an optional
	 * icon and title box above them. It reads column_width, so setMaxWidth, which addFields calls,
	 * must have run first.
	 */
	public void addPageHeader(ArrayList columnIds) throws Exception {
		JRDesignBand band = new JRDesignBand();
		// 25 leaves room for the 20-unit title box above the labels; with no title the band is
		// only 2 high.
		if(!header_text.trim().equals(""))
				band.setHeight(25);
		else
				band.setHeight(2);	
		JRDesignTextField textField = null;
		JRDesignExpression expression = null;
		ColumnData column = null;
		int startX = 0;
		int width = 0;
		int subreport_width = getSubReportWidth(columnIds);
		excess_width = 0;
		// Lowered by 10 only for the excess calculation; it is restored at the end of this method.
		column_width -= 10;
		if(column_width > subreport_width){
			// Spreads the unused page width over the columns. Example: a page of 800 gives
			// column_width 760, then 750; three String columns sum to 300, so excess is (750 - 300
			// + 36) / 3 = 162 and each label is 262 wide. No excess is added when the columns
			// already fill the width.
			excess_width =  ((column_width-subreport_width) + 36)/columnIds.size();
		}
		float border = 1.0f;
		int size = columnIds.size();
		for(int i=0;i<size;i++)
		{
			column = (ColumnData)col_details.get(columnIds.get(i));
			// Escaped in place on the shared ColumnData, so later readers see the escaped name.
			column.DISPLAY_NAME =  ReportUtil.getInstance().escapeSpecialCharacters( column.DISPLAY_NAME );//Escaping special character in Column Name
			if("java.lang.String".equals(column.DATA_TYPE)){
				width = textfield_size + excess_width;
			}
			else if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)){
				width = textfield_size;
				width*=2;
				width+=excess_width;
			}
			else if("java.util.Date".equals(column.DATA_TYPE)){
				width = datefield_size + excess_width;
			}
			else if("java.sql.Time".equals(column.DATA_TYPE)){
				width = timefield_size + excess_width;
			}
			else{
				width = numberfield_size + excess_width;
			}
			textField = new JRDesignTextField();
			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setStretchType(StretchTypeEnum.NO_STRETCH);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.getLineBox().setLeftPadding(2);
			textField.getLineBox().setRightPadding(2);
			// Each label after the first gets a white left line; the first label gets a white
			// right line instead, unless it is the only label.
			if(i!=0){
				textField.getLineBox().getLeftPen().setLineWidth(border);
				textField.getLineBox().getLeftPen().setLineColor(new Color(255,255,255));
			}
			else if((i!=size-1)){
				textField.getLineBox().getRightPen().setLineWidth(border);
				textField.getLineBox().getRightPen().setLineColor(new Color(255,255,255));
			}
			textField.setBlankWhenNull(true);
			textField.setX(startX);
			// Labels sit below the 20-high title box when there is header text, otherwise at the
			// top of the band.
			if(!header_text.trim().equals(""))
					textField.setY(23);
			else
					textField.setY(1);
			textField.setWidth(width);
			// Height 0 with stretchWithOverflow makes each label grow to fit its text.
			textField.setHeight(0);
			textField.setStyle(boldStyle);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setBackcolor(new Color(210,229,246));
			textField.setForecolor(new Color(0,0,0));
			expression = new JRDesignExpression();
			expression.setValueClassName("java.lang.String");
			// The label is a quoted string literal of the column's safe field name.
			expression.setText("\""+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"\"");
			textField.setExpression(expression);
			band.addElement(textField);
			// Labels sit edge to edge; with three 262-wide columns they start at x 0, 262 and 524.
			startX = startX + width;
		}

		// The icon field is overwritten with the full path under the root's custom/customimages
		// folder, so setSummaryHeaderIcon must be given a bare file name.
		summaryHeaderIcon = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"customimages"+File.separator+ summaryHeaderIcon;
		// The icon is drawn only when the file exists on disk.
		if(summaryHeaderIcon != null && new File(summaryHeaderIcon).isFile())
		{    
			try
			{
				// A 25 by 20 image at the band's origin, bordered on the left, top and bottom; the
				// title box, which draws its own left line, starts just to its right.
				JRDesignImage jimage = new JRDesignImage(new JRBaseReport());
				jimage.setX(0);
				jimage.setY(0);
				jimage.setWidth(25);
				jimage.setHeight(20);
				jimage.setMode(ModeEnum.OPAQUE);
				jimage.setPositionType(PositionTypeEnum.FLOAT);
				jimage.setBackcolor(new Color(255,255,191));
				jimage.getLineBox().getLeftPen().setLineWidth(border);
				jimage.getLineBox().getTopPen().setLineWidth(border);
				jimage.getLineBox().getBottomPen().setLineWidth(border);
				jimage.getLineBox().getLeftPen().setLineColor(new Color(252,199,153));
				jimage.getLineBox().getTopPen().setLineColor(new Color(252,199,153));
				jimage.getLineBox().getBottomPen().setLineColor(new Color(252,199,153));
				jimage.getLineBox().setLeftPadding(5);
				jimage.getLineBox().setRightPadding(5);
				jimage.setVerticalImageAlign(VerticalImageAlignEnum.MIDDLE);
				jimage.setScaleImage(ScaleImageEnum.RETAIN_SHAPE);
				expression = new JRDesignExpression();
				expression.setValueClass(String.class);
				expression.setText("\""+ReportUtil.getInstance().escapeSpecialCharacters(summaryHeaderIcon)+"\"");
				jimage.setExpression(expression);
				band.addElement(jimage);
			}
			catch (Exception e) {
				// An image failure is printed and swallowed; the header is still built without the
				// icon.
				e.printStackTrace();
			}
			startX=25;
		}
		else{
			startX=1;
		}
		if(!header_text.trim().equals("")){
			textField = new JRDesignTextField();
			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			textField.setBlankWhenNull(true);
			// The x position comes from the getHeaderXpos hook, 26 by default, one unit right of
			// the 25-wide icon.
			textField.setX(getHeaderXpos());
			textField.setY(0);
			textField.setWidth(170);
			textField.setHeight(20);
			textField.setStyle(boldStyle);
			textField.setMode(ModeEnum.OPAQUE);
			textField.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
			textField.setBackcolor(new Color(255,255,191));
			textField.setForecolor(new Color(49,101,172));
			textField.getLineBox().getRightPen().setLineWidth(border);
			textField.getLineBox().getTopPen().setLineWidth(border);
			textField.getLineBox().getBottomPen().setLineWidth(border);
			textField.getLineBox().getLeftPen().setLineWidth(border);
			textField.getLineBox().getRightPen().setLineColor(new Color(252,199,153));
			textField.getLineBox().getTopPen().setLineColor(new Color(252,199,153));
			textField.getLineBox().getLeftPen().setLineColor(new Color(252,199,153));
			textField.getLineBox().getBottomPen().setLineColor(new Color(252,199,153));
			expression = new JRDesignExpression();
			expression.setValueClassName("java.lang.String");
			// The title is an escaped string literal prefixed with two spaces.
			expression.setText("\"  \" + "+"\""+ReportUtil.getInstance().escapeSpecialCharacters(header_text)+"\"");
			textField.setExpression(expression);
			band.addElement(textField);
		}
		column_width += 10; 

		jasperDesign.setPageHeader(band);
	}
	
	/**
	 * Sets page width and column width together; for example, 800 gives a page width of 800 and a
	 * column width of 760.
	 */
	private void setMaxWidth(int tmpMaxWidth) throws Exception
	{
		this.max_width = tmpMaxWidth; 
		column_width = tmpMaxWidth-40;
		jasperDesign.setColumnWidth(column_width);
		jasperDesign.setPageWidth(this.max_width);
	}

	/**
	 * Only stored; addDetails uses it, so it must be called before addDetails to take effect.
	 */
	public void addGroupColumn(ColumnData column) throws Exception{
		this.group_column = column;
	}
	
	/**
	 * Declares a report group keyed on the column's field and gives it a header band showing the
	 * group value across the page.
	 */
	private void addGroup(ColumnData column) throws Exception {
		JRDesignGroup group = new JRDesignGroup();
		//Escaping special character in Column Name
		column.DISPLAY_NAME = ReportUtil.getInstance().escapeSpecialCharacters( column.DISPLAY_NAME );
		group.setName("By" +column.DISPLAY_NAME);
		// -1 leaves the group with no minimum remaining space before a new page is started.
		group.setMinHeightToStartNewPage(-1);
		JRDesignExpression expression = new JRDesignExpression();
		// Date columns are grouped on TimeFormat.getYearMonthDay of the field value rather than on
		// the raw field; other types use the field itself with the column's type.
		if("java.util.Date".equals(column.DATA_TYPE)){
			expression.setValueClassName("java.util.Date");
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"})");
		}
		else{
			expression.setValueClassName(column.DATA_TYPE);
			expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"}");
		}
		group.setExpression(expression);
		JRDesignBand band = new JRDesignBand();
		band.setHeight(18);
		JRDesignTextField textField = new JRDesignTextField();
		textField.setBlankWhenNull(true);
		textField.setX(0);
		textField.setY(0);
		// Spans max_width minus 14, so max_width must already be set by addFields.
		textField.setWidth(max_width-14);
		textField.setHeight(17);
		textField.setMode(ModeEnum.OPAQUE);
		textField.setBackcolor(new Color(218,215,215));
		textField.setForecolor(new Color(45,87,147));
		textField.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		textField.setStyle(boldStyle);
		float border = 1.0f;

		textField.getLineBox().getLeftPen().setLineWidth(border);
		textField.getLineBox().getLeftPen().setLineColor(new Color(172,213,238));
		textField.getLineBox().getRightPen().setLineWidth(border);
		textField.getLineBox().getRightPen().setLineColor(new Color(172,213,238));

		expression = new JRDesignExpression();
		if("java.util.Date".equals(column.DATA_TYPE)){
			expression.setValueClassName("java.util.Date");
			expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.getYearMonthDay($F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"})");
			// The group value is a Date here, printed with the yyyy-MM-dd pattern.
			textField.setPattern("yyyy-MM-dd");
		}
		else if("java.lang.String".equals(column.DATA_TYPE)){
			expression.setValueClassName(column.DATA_TYPE);
			// Null becomes a space plus the null text; any other value gets one leading space.
			expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"} == null ? \" "+default_null_value+"\" : \" \" + $F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"}");
		}
		else if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)){
			expression.setValueClassName("java.lang.String");
			expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"} == null ? \" "+default_null_value+"\" : \" \" + $F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"}");
		}
		else{
			expression.setValueClassName(column.DATA_TYPE);
			expression.setText("$F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"}");
		}
		textField.setExpression(expression);
		band.addElement(textField);

		((JRDesignSection)group.getGroupHeaderSection()).addBand(band);

		jasperDesign.addGroup(group);
	}
	
	/**
	 * Declares one report field per column. A null or empty list does nothing at all, which also
	 * leaves max_width and the page width unset.
	 */
	public void addFields(ArrayList columnIds,int tmpMaxWidth) throws Exception
	{
		int startX = 0;
		int startY = 20;
		int width = 0;
		int height = 15; 
		startX = startX + width;
		width = 35;
		if(columnIds != null && columnIds.size() > 0)
		{
			JRDesignField field = null;
			ColumnData column = null;
			int size = columnIds.size();
			this.max_width = tmpMaxWidth;
			setMaxWidth(this.max_width);
			for(int i=0;i<size;i++)
			{
				field = new JRDesignField();
				column = (ColumnData)col_details.get(columnIds.get(i));
				
				//Escaping special character in Column Name
				column.DISPLAY_NAME =  ReportUtil.getInstance().escapeSpecialCharacters( column.DISPLAY_NAME );
				// Date and Memory fields are declared as Long because the detail expressions call
				// longValue() on them.
				if("java.util.Date".equals(column.DATA_TYPE) || "javax.lang.Memory".equals(column.DATA_TYPE)){
					field.setValueClassName("java.lang.Long");
				}
				else if("javax.lang.Text".equals(column.DATA_TYPE) || "java.lang.Object".equals(column.DATA_TYPE)){
					field.setValueClassName("java.lang.String");
				}
				else if("java.sql.Time".equals(column.DATA_TYPE)){
					field.setValueClassName("java.lang.Long");
				}
				else if("java.lang.String".equals(column.DATA_TYPE)){
					field.setValueClassName("java.lang.String");
				}
				else{
					field.setValueClassName(column.DATA_TYPE);
				}
				// The field name is the safe form of the escaped display name, matching every $F{}
				// reference built in the header, group and detail bands.
				field.setName(ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME));
				try {
					jasperDesign.addField(field);	    			
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}            
	}

	public int getMaxWidth(){
		return this.max_width;
	}

	/**
	 * Creates the five styles, gives each a PDF font and encoding for the locale, then a shared
	 * font family and size, and registers them with the design.
	 */
	private void addStyle() throws Exception
	{
		normalStyle = new JRDesignStyle();
		boldStyle = new JRDesignStyle();
		italicStyle = new JRDesignStyle();
		titleBoldStyle = new JRDesignStyle();
		bigBoldStyle = new JRDesignStyle();
		//Adding font for other languages
		if("ja".equals(locale))//No i18N
		{	
			normalStyle.setPdfFontName("HeiseiKakuGo-W5");
			normalStyle.setPdfEncoding("UniJIS-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			boldStyle.setPdfFontName("HeiseiKakuGo-W5");
			boldStyle.setPdfEncoding("UniJIS-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			italicStyle.setPdfFontName("HeiseiKakuGo-W5");
			italicStyle.setPdfEncoding("UniJIS-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			titleBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			titleBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
			bigBoldStyle.setPdfFontName("HeiseiKakuGo-W5");
			bigBoldStyle.setPdfEncoding("UniJIS-UCS2-H");
			bigBoldStyle.setPdfEmbedded(true);

		}
		else if("zh".equals(locale))//No i18N
		{
			normalStyle.setPdfFontName("STSong-Light");
			normalStyle.setPdfEncoding("UniGB-UCS2-H");
			normalStyle.setPdfEmbedded(true);
			boldStyle.setPdfFontName("STSong-Light");
			boldStyle.setPdfEncoding("UniGB-UCS2-H");
			boldStyle.setPdfEmbedded(true);
			italicStyle.setPdfFontName("STSong-Light");
			italicStyle.setPdfEncoding("UniGB-UCS2-H");
			italicStyle.setPdfEmbedded(true);
			titleBoldStyle.setPdfFontName("STSong-Light");
			titleBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			titleBoldStyle.setPdfEmbedded(true);
			bigBoldStyle.setPdfFontName("STSong-Light");
			bigBoldStyle.setPdfEncoding("UniGB-UCS2-H");
			bigBoldStyle.setPdfEmbedded(true);
		}
		else{
			// Other locales take their PDF font settings from the map returned by
			// applyOtherLanguageStyle, read under the keys FontName, Encoding and Embedded.
			HashMap fontStyle = ReportUtil.getInstance().applyOtherLanguageStyle(locale);
			normalStyle.setPdfFontName((String)fontStyle.get("FontName"));
			normalStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			normalStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			boldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			boldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			boldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			italicStyle.setPdfFontName((String)fontStyle.get("FontName"));
			italicStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			italicStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			titleBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			titleBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			titleBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
			bigBoldStyle.setPdfFontName((String)fontStyle.get("FontName"));
			bigBoldStyle.setPdfEncoding((String)fontStyle.get("Encoding"));
			bigBoldStyle.setPdfEmbedded((Boolean)fontStyle.get("Embedded"));
		}

		// All five styles share this font family; normalStyle is the default, so elements without
		// an explicit style use it.
		String fontFamily	= CSSUtil.getInstance().getFontFamily();
		normalStyle.setName("Arial_Normal");
		normalStyle.setDefault(true);
		normalStyle.setFontName(fontFamily);
		normalStyle.setFontSize(10.0f);
		jasperDesign.addStyle(normalStyle);

		boldStyle.setName("Arial_Bold");
		boldStyle.setFontName(fontFamily);
		boldStyle.setFontSize(11.0f);
		boldStyle.setBold(true);
		jasperDesign.addStyle(boldStyle);

		italicStyle.setName("Arial_Italic");
		italicStyle.setFontName(fontFamily);
		italicStyle.setFontSize(10.0f);
		italicStyle.setItalic(true);
		jasperDesign.addStyle(italicStyle);

		titleBoldStyle.setName("Arial_Bold_title");
		titleBoldStyle.setFontName(fontFamily);
		titleBoldStyle.setFontSize(14.0f);
		titleBoldStyle.setBold(true);
		jasperDesign.addStyle(titleBoldStyle);

		bigBoldStyle.setName("Arial_bigBold");
		bigBoldStyle.setFontName(fontFamily);
		bigBoldStyle.setFontSize(20.0f);
		bigBoldStyle.setBold(true);
		jasperDesign.addStyle(bigBoldStyle);
	}

	/**
	 * Always adds fromdate, todate and title plus the named parameter. JasperDesign rejects
	 * duplicate parameter names with an exception, so call it once and never with one of those
	 * three names.
	 */
	public void addParameter(String param_name, String param_type) throws Exception
	{
		JRDesignParameter parameter = new JRDesignParameter();
		parameter.setName("fromdate");
		parameter.setValueClass(Long.class);
		jasperDesign.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("todate");
		parameter.setValueClass(Long.class);
		jasperDesign.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName("title");
		parameter.setValueClass(String.class);
		jasperDesign.addParameter(parameter);
		parameter = new JRDesignParameter();
		parameter.setName(param_name);
		parameter.setValueClassName(param_type);
		jasperDesign.addParameter(parameter);
	}
	
	/**
	 * The query text is stored unchanged as the design's query.
	 */
	public void addQuery(String qry) throws Exception
	{
		JRDesignQuery query = new JRDesignQuery();
		query.setText(qry);
		jasperDesign.setQuery(query);    	    	    		
	}

	/**
	 * A bare file name; addPageHeader turns it into a full path under custom/customimages.
	 */
	public void setSummaryHeaderIcon(String summaryHeaderIcon)
	{
		this.summaryHeaderIcon = summaryHeaderIcon;
	}

	public void addDetails(ArrayList columnIds, int tmpMaxWidth) throws Exception
	{
		// Same as the four-argument form with no title and no module, so the billing-module case
		// in the Double branch does not match.
		this.addDetails(columnIds, tmpMaxWidth, null, null);
	}
	
	
	/**
	 * A null list returns without building anything. Otherwise the order matters: addFields sets
	 * the widths and declares the fields for every column, the group column is taken out,
	 * addPageHeader computes excess_width for the remaining columns, and then the detail row is
	 * built with those widths.
	 */
	public void addDetails(ArrayList columnIds, int tmpMaxWidth, String reportTitle, String module) throws Exception
	{
		if(columnIds == null)
		{
			return;
		}
		addFields(columnIds, tmpMaxWidth);
		if(group_column != null){
			addGroup(group_column);
			// The group column's id is removed from the caller's own list, so it gets neither a
			// header label nor a detail cell; the list passed in is changed.
			columnIds.remove(group_column.COLUMN_ID);
		}
		addPageHeader(columnIds);

		JRDesignBand band = new JRDesignBand();
		band.setHeight(3);
		ServiceDeskUtil.getInstance();
		// Under isMSPOrSCP the detail row is not split across pages.
		if(ServiceDeskUtil.isMSPOrSCP()){
			band.setSplitType(SplitTypeEnum.PREVENT);
		}
		int size = columnIds.size();
		JRDesignTextField textField = null;
		ColumnData column = null;
		int startX = 0;
		int startY =0;
		int width = 0;
		String type = null;
		String element = null;
		JRDesignExpression expression  = null;
		float border = 1.0f;
		for(int i=0;i<size;i++)
		{
			// Cells are right-aligned by default; String, Text and Object columns switch to the
			// left-alignment hook.
			HorizontalTextAlignEnum alignment = getRightAlignment();
			column = (ColumnData)col_details.get(columnIds.get(i));

			//Escaping special character in Column Name
			column.DISPLAY_NAME =  ReportUtil.getInstance().escapeSpecialCharacters( column.DISPLAY_NAME );
			element = "$F{"+ReportUtil.getInstance().getSafeFieldName(column.DISPLAY_NAME)+"}";
			type = column.DATA_TYPE;
			expression = new JRDesignExpression();

		
			if("java.lang.Integer".equals(type)){    	    	
				width = numberfield_size + excess_width;
				// Null numbers show as 0 instead of a blank cell.
				expression.setText(element+" == null ? new Integer(0) : "+element);    	    		
			}
			else if("java.lang.Long".equals(type)){ 
				width = numberfield_size + excess_width;
				expression.setText(element+" == null ? new Long(0) : "+element);    	    		
			}
			else if("javax.lang.Memory".equals(type)){
				type = "java.lang.String";
				width = numberfield_size + excess_width;
				// Memory values are shown as text: null gives "0 b  ", anything else goes through
				// ReportUtil.convert of the long value.
				expression.setText(element+" == null ? new Long(0) + \" b  \": com.adventnet.servicedesk.reports.utils.ReportUtil.convert("+element+".longValue())");
			}
			else if("java.lang.String".equals(type))
			{
				alignment = getLeftAlignment();
				width = textfield_size + excess_width;
				// Null or blank gives two spaces plus the null text; otherwise two spaces plus the
				// value with every <...> tag removed by the lazy regex, so "<b>Open</b>" shows as
				// "  Open".
				expression.setText(element+" == null || " + element + ".trim().equals(\"\") ? \"  \" + \""+default_null_value+"\" : "+"\"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\").toString()");
			}
			else if("javax.lang.Text".equals(type) || "java.lang.Object".equals(type)){
				alignment = getLeftAlignment();
				width = textfield_size;
				width*=2;
				type = "java.lang.String";
				// The same tag stripping as String, in a double-width cell, with the value type
				// changed to String.
				expression.setText(element+" == null || " + element + ".trim().equals(\"\") ? \"  \" + \""+default_null_value+"\" : "+"\"  \" + "+element+".replaceAll(\"\\\\<.*?\\\\>\",\"\")");
				width+=excess_width;
			}
			else if("java.lang.Double".equals(type)){
				width = numberfield_size + excess_width;
				String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
				currency = ReportUtil.getInstance().escapeSpecialCharacters( currency );
				// The currency-formatted form: a space and the escaped default currency followed
				// by the formatted number.
				String df = "\" "+ currency +"\"+"+DefaultReportCustomizer.formatDoubleCell(element);
				expression.setText(element+" == null ? new Double(0.0) : "+element);   
				// Because && binds tighter than ||, the MSP and billing-module check gates only
				// Total Cost; Operational Cost, Purchase Cost and Current Book Value always get
				// the currency form, which prints "-" for null or 0.
				if((!ServiceDeskUtil.isMSPOrSCP() || !"sdp.reports.customReport.billingreports".equals(module)) && column.DISPLAY_NAME.equals("Total Cost") || column.DISPLAY_NAME.equals("Operational Cost") || column.DISPLAY_NAME.equals("Purchase Cost") || column.DISPLAY_NAME.equals("Current Book Value")){    	    		
					expression.setText(element+" != null && "+element+" != 0 ? ( "+ df +") : \"-\"");   //No I18N
				}
			}
			else if("java.sql.Time".equals(type)){
				width = timefield_size + excess_width;
				// Time values are formatted by TimeFormat.format and shown as text.
				expression.setText("com.adventnet.servicedesk.reports.utils.TimeFormat.format("+element+")");
				type = "java.lang.String";
			}
			else if("java.util.Date".equals(type)){
				width = datefield_size + excess_width;
				// The date pattern is sanitized and then escaped for a Java string literal before
				// it is put into the expression source.
				String safeDateFormat = JRStringUtil.escapeJavaStringLiteral(ReportUtil.sanitizeDateFormat(dformat, "MM-dd-yyyy HH:mm"));
				// The field holds epoch milliseconds as a Long; null and 0 both show the null
				// text, and any other value is formatted with the pattern under Locale.US.
				expression.setText(element+" != null ? ( " +element+".longValue() == 0 ? \""+default_null_value+"\" : new SimpleDateFormat(\""+safeDateFormat+"\", Locale.US).format(new java.util.Date("+element+".longValue())) ) : \""+default_null_value+"\"");
				type = "java.lang.String";
			}
			else if("java.lang.Boolean".equals(type)){
				width = numberfield_size + excess_width;
				// Only Boolean.FALSE gives false; null and true both give true.
				expression.setText("Boolean.FALSE.equals(" + element + ") ? new Boolean(false):new Boolean(true)");  		
			}
			textField = new JRDesignTextField();
			textField.setStretchWithOverflow(true);
			textField.setPositionType(PositionTypeEnum.FLOAT);

			// Stretching relative to the band height makes every cell in a row as tall as the
			// tallest one, so the grid lines stay even.
			textField.setStretchType(StretchTypeEnum.RELATIVE_TO_BAND_HEIGHT);
			textField.setPrintWhenDetailOverflows(true);
			textField.getLineBox().setTopPadding(2);
			textField.getLineBox().setBottomPadding(2);
			// Only the first cell draws a left line, and every cell draws its bottom and right
			// lines, so neighboring cells never draw two lines on the same edge.
			if(i==0){
				textField.getLineBox().getLeftPen().setLineWidth(border);
				textField.getLineBox().getLeftPen().setLineColor(new Color(172,213,238));
			}
			textField.getLineBox().getBottomPen().setLineWidth(border);
			textField.getLineBox().getBottomPen().setLineColor(new Color(172,213,238));

			textField.getLineBox().getRightPen().setLineWidth(border);
			textField.getLineBox().getRightPen().setLineColor(new Color(172,213,238));
			
			textField.setPositionType(PositionTypeEnum.FLOAT);
			textField.setBlankWhenNull(true);
			textField.setX(startX);
			textField.setY(startY);
			textField.setWidth(width);
			textField.setHeight(0);
			textField.setHorizontalTextAlign(alignment);
			if(ServiceDeskUtil.isMSPOrSCP()){
				// The top vertical alignment hook is applied only under isMSPOrSCP.
				textField.setVerticalTextAlign(getDefaultVerticalAlignment());
			}
			textField.setStyle(normalStyle);
			textField.setForecolor(new Color(0,0,0));
			textField.setBackcolor(new Color(255,255,255));
			// The type may have been changed to String in the branches above to match the
			// formatted text.
			expression.setValueClassName(type);
			textField.setExpression(expression);
			band.addElement(textField);
			// Cells sit edge to edge with the same widths as the header labels.
			startX+=width;
			
		}
		((JRDesignSection)jasperDesign.getDetailSection()).addBand(band);
	}

	/**
	 * Alignment, width and position hooks that subclasses may override; they are read while the
	 * bands are being built.
	 */
	protected HorizontalTextAlignEnum getLeftAlignment(){
		return HorizontalTextAlignEnum.LEFT;
	}

	protected HorizontalTextAlignEnum getRightAlignment(){
		return HorizontalTextAlignEnum.RIGHT;
	}

	/**
	 * Must be called before addDetails, because getSubReportWidth, addPageHeader and the detail
	 * loop all read textfield_size.
	 */
	protected void setTextFieldSize(int size){
		this.textfield_size = size;
	}

	protected VerticalTextAlignEnum getDefaultVerticalAlignment(){
		return VerticalTextAlignEnum.TOP;
	}

	/**
	 * 26 puts the title box just right of the 25-wide icon at x 0.
	 */
	protected int getHeaderXpos(){
		return 26;
	}
}
