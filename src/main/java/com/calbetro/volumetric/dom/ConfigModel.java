/*
 * Keeps the list of ConfigDocuments and loads and saves it as Volumetric.xml in external storage.
 * fullReload runs ConfigReloadTask in the background, which writes a built-in file of three
 * configs if none exists, parses the file and fills a separate staging model. Only when the task
 * finishes on the main thread does loadComplete copy the staged items into the live list and call
 * the handler's success. A parse failure or cancellation calls failure instead and leaves the live
 * list unchanged.
 */
package com.calbetro.volumetric.dom;

import android.os.AsyncTask;

import com.calbetro.volumetric.ServiceCallbackHandler;
import com.calbetro.volumetric.TheApp;
import com.calbetro.volumetric.UtilityHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConfigModel {
	/**
	 * Filled by the reload task and swapped in by loadComplete, so parsing never writes the live
	 * list.
	 */
	private ConfigModel stagingModel = null;
	/**
	 * Non-null while a reload runs; onPostExecute and onCancelled reset it.
	 */
	private ConfigReloadTask mConfigReloadTask = null;
	private ServiceCallbackHandler theCallbackHandler = null;
	private ArrayList<ConfigDocument> configItems = null;
	public boolean hasChanged = false;
	
	public ConfigModel() {
		configItems = new ArrayList<ConfigDocument>(4);
	}

	/**
	 * A call made while a reload is running is ignored, and its handler is not stored or called.
	 */
	public void fullReload(ServiceCallbackHandler theHandler) {
		if (mConfigReloadTask == null) {
			theCallbackHandler = theHandler;
			mConfigReloadTask = new ConfigReloadTask();
			mConfigReloadTask.execute((Void)null);
		}
	}
	
	/**
	 * Runs on the main thread from onPostExecute; the handler is dropped afterwards, so each
	 * reload must supply its own.
	 */
	private void loadComplete() {
		this.configItems.clear();
		this.configItems.addAll(this.stagingModel.configItems);
		this.stagingModel = null;
		this.hasChanged = true;
		theCallbackHandler.success();
		theCallbackHandler = null;
	}
	
	public void clear() {
		this.configItems.clear();
	}

	/**
	 * Returns false when Volumetric.xml could not be written.
	 */
	public boolean save() {
		if (!UtilityHelper.getFileLocation("Volumetric.xml").exists()){
			UtilityHelper.deleteFile(UtilityHelper.getFileLocation("Volumetric.xml"));
		}
		
		try {
			StringBuilder sb = new StringBuilder();
			
			// Each config adds its own config element, and the whole is wrapped once in configs.
			for (int i = 0; i < configItems.size(); i++) {
				ConfigDocument aConfig = configItems.get(i);
				sb.append(aConfig.toXML());
			}
			
			UtilityHelper.wrapXML(sb, "configs");
			// Any exception, including one from the encoding, is reported as false.
			return UtilityHelper.writeFileToExternalStorage("Volumetric.xml", sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			return false;
		}
	}
	
	public void addItem(ConfigDocument aConfig) {
		configItems.add(aConfig);
	}
	
	/**
	 * Sorts the live list by name in place, with nulls last, and returns that list, not a copy.
	 */
	public ArrayList<ConfigDocument> getList() {
		Collections.sort(configItems, new Comparator<ConfigDocument>() {

			@Override
			public int compare(ConfigDocument lhs, ConfigDocument rhs) {
				if (lhs == null) return 1;
				if (rhs == null) return -1;
				return lhs.getName().compareTo(rhs.getName());
			}
			
		});
		return configItems;
	}
	
	public ConfigDocument getConfigByName(String name) {
		for (int i = 0; i < configItems.size(); i++) {
			ConfigDocument aConfig = configItems.get(i);
			if (aConfig.getName().equals(name)) {
				return aConfig;
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first config with that name and returns true; returns false if none
	 * matched.
	 */
	public boolean removeConfigByName(String name) {
		for (int i = 0; i < configItems.size(); i++) {
			ConfigDocument aConfig = configItems.get(i);
			if (aConfig.getName().equals(name)) {
				configItems.remove(i);
				return true;
		    }
		}
		return false;
	}

	//================================================================================
	// AsyncTask and helper functions
	//================================================================================
	
	public class ConfigReloadTask extends AsyncTask<Void, Void, Boolean> {
		private TheApp theApp = TheApp.theApp;


		/**
		 * Each task starts with a fresh staging model.
		 */
		ConfigReloadTask() {
			stagingModel = new ConfigModel();
		}

		/**
		 * Returns null when the file can't be opened or parsed; errors are printed, not thrown.
		 */
		protected Document getXmlDocument(File inputFile) {
			Document document = null;
			DocumentBuilderFactory documentBuilderFactory;
			DocumentBuilder documentBuilder;

			try {
				documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// Reject DTDs so the file cannot pull in external entities
				try {
					documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// If the parser lacks the doctype feature, entity references are at least left
					// unexpanded.
					documentBuilderFactory.setExpandEntityReferences(false);
				}
				documentBuilder = documentBuilderFactory.newDocumentBuilder();
				document = documentBuilder.parse(inputFile);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return document;
		}
		
		private String getDefaultConfigString() {
			StringBuilder sb = new StringBuilder();
			
			sb.append("<configs>");
			sb.append("<config>");
			sb.append("<name>Coke</name>");
			sb.append("<carb>1</carb>");
			sb.append("<ratio>180</ratio>");
			sb.append("<sizes>");
			sb.append("<size><name>Small</name><volume>9093</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Medium</name><volume>10342</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Large</name><volume>13445</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Extra Large</name><volume>20685</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("</sizes>");
			sb.append("</config>");

			sb.append("<config>");
			sb.append("<name>Diet Coke</name>");
			sb.append("<carb>1</carb>");
			sb.append("<ratio>65</ratio>");
			sb.append("<sizes>");
			sb.append("<size><name>Small</name><volume>9093</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Medium</name><volume>10342</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Large</name><volume>13445</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Extra Large</name><volume>20685</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("</sizes>");
			sb.append("</config>");

			sb.append("<config>");
			sb.append("<name>Sprite</name>");
			sb.append("<carb>1</carb>");
			sb.append("<ratio>65</ratio>");
			sb.append("<sizes>");
			sb.append("<size><name>Small</name><volume>9093</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Medium</name><volume>10342</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Large</name><volume>13445</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("<size><name>Extra Large</name><volume>20685</volume><settle>0</settle><topoff>0</topoff></size>");
			sb.append("</sizes>");
			sb.append("</config>");

			sb.append("</configs>");
			
			return sb.toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// On first run the built-in configs are written; a failed write surfaces later as a
			// null document.
			if (!UtilityHelper.getFileLocation("Volumetric.xml").exists()){
				try {
					UtilityHelper.writeFileToExternalStorage("Volumetric.xml", getDefaultConfigString().getBytes("UTF-8"));
				} catch (Exception e) {
					// Nuthin i can do
				}
			}
			
	        Document document = getXmlDocument(UtilityHelper.getFileLocation("Volumetric.xml"));
	        // A file that can't be read or parsed fails the reload.
	        if (document == null) return false;
            NodeList  nodeList = document.getElementsByTagName("config");

            // A file without configs gives the defaults.
            if ((nodeList == null) || (nodeList.getLength() == 0)) {
            	// The defaults are parsed from memory and not written, so the file on disk is left
            	// as it was.
            	String docString =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + getDefaultConfigString();
            	try {
            		document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            			.parse(new InputSource(new StringReader(docString)));
            	} catch (Exception e) {
            	}
            	nodeList = document.getElementsByTagName("config");
            }
            
			// One map is reused across configs and sizes; it is cleared before each size is read.
			HashMap<String, String> nodeValues = new HashMap<String, String>(32);
			if (nodeList.getLength() > 0) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node sizesNode = UtilityHelper.getChildValuesByName(nodeList.item(i).getChildNodes(), nodeValues, "sizes");
					ConfigDocument aConfig = new ConfigDocument(nodeValues);
					stagingModel.addItem(aConfig);
					// Each child of the sizes node becomes a SizeDocument, appended in file order.
					if ((sizesNode != null) && sizesNode.hasChildNodes()) {
						NodeList sizes = sizesNode.getChildNodes();
						for (int j = 0; j < sizes.getLength(); j++) {
							NodeList sizeNodes = sizes.item(j).getChildNodes();
							nodeValues.clear();
							UtilityHelper.getChildValuesByName(sizeNodes, nodeValues);
							SizeDocument anItem = new SizeDocument(nodeValues);
							aConfig.sizes.add(anItem) ;
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before the callbacks so fullReload accepts a new request.
			mConfigReloadTask = null;

			if (success) {
				loadComplete();
			} else {
				theCallbackHandler.failure();
			}
		}

		@Override
		protected void onCancelled() {
			mConfigReloadTask = null;
			// Cancellation reports failure; the live list keeps its previous items.
			theCallbackHandler.failure();
		}
	}
	
}
