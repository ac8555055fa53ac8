/*
 * Plain holder pairing two weather data sets, each with a file name, its raw JSONArray and a list
 * of DOMeteo points, with the Bis fields forming the second set. No code here converts content
 * into the lists, and every field is null until its setter is called.
 */
package fr.quamevik.app.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class DOMeteoFile {
	private String filename;
	private String filenameBis;
	private JSONArray content;
	private JSONArray contentBis;

	private ArrayList<DOMeteo> arrayOfMeteos;
	private ArrayList<DOMeteo> arrayOfMeteosBis;



	public ArrayList<DOMeteo> getArrayOfMeteos() {
		return arrayOfMeteos;
	}

	public ArrayList<DOMeteo> getArrayOfMeteosBis() {
		return arrayOfMeteosBis;
	}

	public JSONArray getContent() {
		return content;
	}

	public JSONArray getContentBis() {
		return contentBis;
	}

	public String getFilename() {
		return filename;
	}

	public String getFilenameBis() {
		return filenameBis;
	}

	/**
	 * Keeps the caller's list by reference rather than as a copy.
	 */
	public void setArrayOfMeteos(ArrayList<DOMeteo> arrayOfMeteos) {
		this.arrayOfMeteos = arrayOfMeteos;
	}

	public void setArrayOfMeteosBis(ArrayList<DOMeteo> arrayOfMeteosBis) {
		this.arrayOfMeteosBis = arrayOfMeteosBis;
	}

	public void setContent(JSONArray content) {
		this.content = content;
	}

	public void setContentBis(JSONArray contentBis) {
		this.contentBis = contentBis;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilenameBis(String filenameBis) {
		this.filenameBis = filenameBis;
	}
}
