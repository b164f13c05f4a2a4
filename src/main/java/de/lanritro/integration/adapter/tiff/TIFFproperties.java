/*
 * Reads a TIFF image from the input document and describes it as XML: it counts the pages, then
 * walks the TIFF directory chain one page at a time, decoding each page through the JAI "tiff"
 * operation and writing its height, width and selected tags under a per-page element. The per-page
 * tag handling uses a tag-to-element mapper and a value formatter that turns each field type into
 * text. Some tag values are also mapped to readable names from properties files found next to this
 * class. init must run before reading, because a failed read reports through the stored Status.
 */
package de.lanritro.integration.adapter.tiff;

import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AdapterDescription(
	displayName="TIFF Properties Reader",
	category="File Processing",
	description="Identifies the properties of a TIFF graphic. This adapter expects a TIFF graphic as input "
		+ "and outputs all identified TIFF properties (dimensions, number of pages, bit depth, orientation etc.) as XML document.",
	configurationBeanClass=TIFFproperties.Configuration.class,
	version="1.0.0"
	)
@RequiresLicense(violationReaction=Reaction.Log)
public class TIFFproperties implements Adapter{
	
		
	/**
	 * Supplies no configuration object; callers always receive null.
	 */
	@Override
	public Object getConfigurationBean(){
		return null;
	}
   
	private static final Logger LOGGER = LoggerFactory.getLogger(TIFFproperties.class);
	
	
	public void cleanup() throws AdapterException {}	
	
	/**
	 * Stores the status so that doReadFromImage can flag an error; calling doReadFromImage before
	 * init makes its error path fail on a null status.
	 */
	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}
	
	private Status status;
	
	@AdapterOperation(name="ReadFromImage")
	public X4Document doReadFromImage(X4Document input){
		DocumentFactory factory = DocumentFactory.getInstance();
		Document document = factory.createDocument();
		Element root = factory.createElement("tiff_properties");
		try{
			// The stream is wrapped with backward seeking enabled because the directory count and
			// the decoder both jump to offsets stored inside the file.
			SeekableStream image = SeekableStream.wrapInputStream(input.getAsInputStream(), true);
			image.read();
			ParameterBlock paraBlock = new ParameterBlock();
			paraBlock.add(image);
			TIFFDecodeParam tiffparam = new TIFFDecodeParam();
			paraBlock.add(tiffparam);
			// An offset of 0 marks the end of the directory chain in TIFF, so it ends the loop
			// below.
			long nextOffset = 0;
			Element numberDir = factory.createElement("number_of_pages");
			// The page count comes from a separate walk of the directories before any page is
			// decoded, so it is written first in the output.
			numberDir.setText(Integer.toString(TIFFDirectory.getNumDirectories(image)));
			root.add(numberDir);
			int pageNumber = 1;
			// Records each next-directory offset taken, so that a chain which loops back raises an
			// IOException instead of running forever.
			Set<Long> visitedOffsets = new HashSet<Long>();
			//foreach tiffpage
			do
			{
				// Each pass decodes with the same parameter block, so the offset set on tiffparam
				// at the end of the previous pass selects which directory is read; the first pass
				// uses the default, the first directory.
				RenderedOp imageProps =  JAI.create("tiff", paraBlock);
				TIFFDirectory dir = (TIFFDirectory)imageProps.getProperty("tiff_directory");
				// Pages are numbered from 1 in element names, e.g. the second directory becomes
				// "image2_properties".
				Element elem = factory.createElement("image" + pageNumber + "_properties");
				elem.addElement("height").addText(String.valueOf(imageProps.getHeight()));
				elem.addElement("width").addText(String.valueOf(imageProps.getWidth()));
				//all props of this page
				TIFFField[] tiffFields = dir.getFields();
				for(TIFFField tiffField: tiffFields)
				{
					addElement(tiffField, factory, elem);
				}			
				// The offset is read from the decoded directory itself, so pages are emitted in
				// chain order.
				nextOffset = dir.getNextIFDOffset();
				if(nextOffset!= 0){
					// A repeated offset leaves the loop through the catch below, so the caller
					// gets the error text and no XML.
					if(!visitedOffsets.add(nextOffset)){
						throw new IOException("TIFF directory chain refers back to an earlier directory at offset " + nextOffset);
					}
					tiffparam.setIFDOffset(nextOffset);
				}
				pageNumber++;
				root.add(elem);
			}while(nextOffset != 0);
			// The root is attached only after every page succeeded, so partial results are never
			// returned as XML.
			document.add(root);
			image.close();
			return X4DocumentFactory.createX4Document(document, "UTF-8","text/xml");
		
		}catch(Exception exception){
			// Any failure, from reading, decoding or a looping chain, is logged, flags the status
			// as an error and returns the exception text as plain text instead of XML.
			LOGGER.error(exception.getMessage(), exception);
			status.setError();
			return X4DocumentFactory.createX4Document(exception.toString(), "UTF-8", "text/plain");
		}	
	}
	
	
	/**
	 * Writes the properties (TIFF tags) of an image as xml
	 * @param tiffField
	 * @param factory
	 * @param elem
	 * @throws IOException
	 */
	private void addElement(TIFFField tiffField, DocumentFactory factory, Element elem) throws IOException{
		// Unlisted tags fall to the default branch and produce no element, so only the tags named
		// in the cases appear in the output.
		int tag = tiffField.getTag();
		switch(tag)
		{
			//compression
			case 259:
				Element compression = factory.createElement("compression");
				// The raw code is kept as the "value" attribute, while the text is the name looked
				// up from the properties file, or the raw code again when the file has no such
				// key.
				String compressionValue = getStringValue(tiffField, 0);
				compression.addAttribute("value", compressionValue);
				Properties compressionProperties = new Properties();
				// The properties file is loaded again on every call, once per matching field per
				// page.
				compressionProperties.load(TIFFproperties.class.getResourceAsStream("Compression.properties"));
				compression.addText(compressionProperties.getProperty(compressionValue, compressionValue));
				elem.add(compression);
				break;
			//date_time	
			case 306:
				elem.addElement("date_time").addText(tiffField.getAsString(0));
				break;
			//orientation	
			case 274:
				Element orientation = factory.createElement("orientation");
				String orientationValue = getStringValue(tiffField, 0);
				orientation.addAttribute("value", orientationValue);
				Properties orientationProperties = new Properties();
				orientationProperties.load(TIFFproperties.class.getResourceAsStream("Orientation.properties"));
				orientation.addText(orientationProperties.getProperty(orientationValue, orientationValue));
				elem.add(orientation);
				break;
			//description	
			case 270:
				elem.addElement("description").addText(tiffField.getAsString(0));
				break;					
			//make	
			case 271:
				elem.addElement("make").addText(tiffField.getAsString(0));
				break;
			//model	
			case 272:
				elem.addElement("model").addText(tiffField.getAsString(0));
				break;
			//software	
			case 305:
				elem.addElement("software").addText(tiffField.getAsString(0));
				break;	
			//artist	
			case 315:
				elem.addElement("artist").addText(tiffField.getAsString(0));
				break;
			//copyright	
			case 33432:
				elem.addElement("copyright").addText(tiffField.getAsString(0));
				break;
			//hostcomputer	
			case 316:
				elem.addElement("hostcomputer").addText(tiffField.getAsString(0));
				break;		
			//resolution X	
			case 282:
				elem.addElement("resolutionX").addText(getStringValue(tiffField, 0));
				break;
			//resolution Y	
			case 283:
				elem.addElement("resolutionY").addText(getStringValue(tiffField, 0));
				break;	
			//resolution unit	
			case 296:
				Element unit = factory.createElement("resolution_unit");
				String resolutionUnitValue = getStringValue(tiffField, 0);
				unit.addAttribute("value", resolutionUnitValue);
				Properties resProperties = new Properties();
				resProperties.load(TIFFproperties.class.getResourceAsStream("ResolutionUnit.properties"));
				unit.addText(resProperties.getProperty(resolutionUnitValue, resolutionUnitValue));
				elem.add(unit);
				break;		
			//new_subfile_type	
			case 254:
				Element sub = factory.createElement("new_subfile_type");
				// Only the first value is read and tested as a bit set, e.g. 3 gives first_bit
				// value 1, second_bit value 1 and third_bit value 0 with empty text.
				long subfileType = tiffField.getAsLong(0);
				long reducedResolutionVersion = 1;
				long pageOfMultipage = 2;
				long transparencyMaskDefinition = 4;
				Element bit1 = factory.createElement("first_bit");
				Element bit2 = factory.createElement("second_bit");
				Element bit3 = factory.createElement("third_bit");
				if ((reducedResolutionVersion & subfileType) == reducedResolutionVersion) {
					bit1.addAttribute("value", "1");
					bit1.addText("reduced resolution version of another image in this TIFF file");
				}
				else{
					bit1.addAttribute("value", "0");
					bit1.addText("");
				}
				sub.add(bit1);
				if ((pageOfMultipage & subfileType) == pageOfMultipage) { 
					bit2.addAttribute("value", "1");
					bit2.addText("single page of a multi-page image");
				}
				else{
					bit2.addAttribute("value", "0");
					bit2.addText("");
				}
				sub.add(bit2);
				if ((transparencyMaskDefinition & subfileType) == transparencyMaskDefinition) {
					bit3.addAttribute("value", "1");
					bit3.addText("image defines a transparency mask for another image in this TIFF file");
				}
				else{
					bit3.addAttribute("value", "0");
					bit3.addText("");
				}			
				sub.add(bit3);
				elem.add(sub);
				break;		
			//bits_per_sample	
			case 258:
				elem.addElement("bits_per_sample").addText(String.valueOf(tiffField.getAsInt(0)));
				break;	
			//cell_length	
			case 265:
				elem.addElement("cell_length").addText(String.valueOf(tiffField.getAsInt(0)));
				break;
			//cell width
			case 264:
				elem.addElement("cell_width").addText(String.valueOf(tiffField.getAsInt(0)));
				break;
			//colormap	
			case 320: 
				// All entries are joined with commas and no trailing comma, e.g. [0, 128, 255]
				// becomes "0,128,255"; an empty array gives empty text.
				int[] map = tiffField.getAsInts();
				StringBuffer colors = new StringBuffer("");
				for(int j = 0; j < map.length; j++){
					if(j < map.length-1){
						colors.append(map[j] + ",");
					}else colors.append(String.valueOf(map[j]));
				}
				elem.addElement("color_map").addText(String.valueOf(colors));
				break;	
			//photometric interpretation
			case 262:
				Element photo = factory.createElement("photometric_interpretation");
				String photometricValue = getStringValue(tiffField, 0);
				photo.addAttribute("value", photometricValue);
				Properties photoProperties = new Properties();
				photoProperties.load(TIFFproperties.class.getResourceAsStream("PhotometricInterpretation.properties"));
				photo.addText(photoProperties.getProperty(photometricValue, photometricValue));
				elem.add(photo);
				break;
			//planar Configuration	
			case 284:
				Element planar = factory.createElement("planar_configuration");
				String planarValue = getStringValue(tiffField, 0);
				planar.addAttribute("value", planarValue);
				// Only codes 1 and 2 get a name; any other code is written as its raw text.
				if(planarValue.equals("1")){
					planar.addText("chunky");
				}else if(planarValue.equals("2")){
					planar.addText("planar");
				}else planar.addText(planarValue);
				elem.add(planar);
				break;		
			//threshholding
			case 263:
				Element threshholding = factory.createElement("threshholding");
				String threshholdingValue = getStringValue(tiffField, 0);
				threshholding.addAttribute("value", threshholdingValue);
				Properties threshholdingProperties = new Properties();
				threshholdingProperties.load(TIFFproperties.class.getResourceAsStream("Threshholding.properties"));
				threshholding.addText(threshholdingProperties.getProperty(threshholdingValue, threshholdingValue));
				elem.add(threshholding);
				break;					
			default:
				break;	
		}	
	}

/**
 * Gets the properties value of the given index as String
 * @param field
 * @param index
 * @return The required content as string
 */
private String getStringValue(TIFFField field, int index){
		
		
		// The text format depends on the field's stored type, so the same number can print
		// differently, e.g. a rational resolution of 72/1 gives "72.0" while a short 72 gives
		// "72".
		int type = field.getType();
		String res = "";
		switch(type){
		
		// Every branch assigns res, so the empty initial value is never what is returned.
		case TIFFField.TIFF_ASCII:
			res = field.getAsString(index);
			break;
		
		// All four byte and short types are read as int, which holds their full range.
		case TIFFField.TIFF_BYTE:
		case TIFFField.TIFF_SBYTE:
		case TIFFField.TIFF_SHORT:
		case TIFFField.TIFF_SSHORT:
			res = String.valueOf(field.getAsInt(index));
			break;
		
		case TIFFField.TIFF_RATIONAL:
		case TIFFField.TIFF_SRATIONAL:
			res = String.valueOf(field.getAsDouble(index));
			break;
		
		// Long types go through getAsLong so that unsigned 32-bit values above the int range keep
		// their size.
		case TIFFField.TIFF_LONG:
		case TIFFField.TIFF_SLONG:
			res = String.valueOf(field.getAsLong(index));
			break;
		
		// Types not listed here, such as floating-point or undefined fields, are read as a string.
		default:
			res = field.getAsString(index);
			break;	
		}
		return res;
	}


/**
* The <code>Configuration</code> class is not used within this adapter.
*/
public static class Configuration{
	
}



}
