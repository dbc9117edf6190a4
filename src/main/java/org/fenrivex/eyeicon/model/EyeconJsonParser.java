/*
 * Turns JSON responses into model objects by walking Jackson's streaming tokens by hand. The
 * top-level entry points take a JSON string or file, create a parser and dispatch on field names;
 * nested arrays and objects are handed to helper methods that take the same JsonParser, consume
 * tokens up to the closing token and return, so the caller's next nextToken resumes just after it.
 * Parse and I/O errors are caught and logged, and whatever was built up to that point is returned.
 */
package org.fenrivex.eyeicon.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.JsonMappingException;

public class EyeconJsonParser {
	public final static String TAG = "json";

	/**
	 * Expects the parser on the START_ARRAY of an array of objects and returns when it reads
	 * END_ARRAY. START_OBJECT starts a new record, END_OBJECT appends it, and any other token is
	 * taken as a field name whose value is read after one more advance. For
	 * [{"name":"A","id":"7"}] the tokens are START_OBJECT, name, "A", id, "7", END_OBJECT,
	 * END_ARRAY, giving one record with name A and id 7.
	 */
	public static List<RecommendApps> parserRecommendApps(JsonParser jp) {
		List<RecommendApps> res = new ArrayList<RecommendApps>();
		RecommendApps recommendapp = new RecommendApps();
		try {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					recommendapp = new RecommendApps();

				} else if (jp.getCurrentToken() == JsonToken.END_OBJECT) {
					res.add(recommendapp);
				} else {
					String namefield = jp.getCurrentName();
					Log.i("appicon", "parserRecommendApps namefield = " + namefield);
					jp.nextToken();
					if (namefield != null) {
						if (namefield.equals("name")) {
							recommendapp.name = jp.getText();
						} else if (namefield.equals("icon")) {
							recommendapp.icon = jp.getText();
						} else if (namefield.equals("id")) {
							recommendapp.id = jp.getText();
						}
					}

				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (JsonMappingException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		}
		return res;
	}

	/**
	 * Same token walk as parserRecommendApps, filling DL records; it must also be entered on the
	 * array's START_ARRAY.
	 */
	public static List<DL> parserDL(JsonParser jp) {
		List<DL> res = new ArrayList<DL>();
		DL dl = new DL();

		try {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					dl = new DL();
				} else if (jp.getCurrentToken() == JsonToken.END_OBJECT) {
					res.add(dl);
				} else {
					String namefield = jp.getCurrentName();
					Log.i("appicon", "parserDL namefield = " + namefield);
					jp.nextToken();
					if (namefield != null) {
						if (namefield.equals("src_name")) {
							dl.src_name = jp.getText();
						} else if (namefield.equals("link")) {
							dl.link = jp.getText();
						} else if (namefield.equals("version")) {
							dl.version = jp.getText();
						} else if (namefield.equals("size")) {
							dl.size = jp.getText();
						} else if (namefield.equals("update")) {
							dl.update = jp.getText();
						} else if (namefield.equals("rom_version")) {
							dl.rom_version = jp.getText();
						}  else if (namefield.equals("recommendapps")) {
							Log.i("appicon", "parserDL call parserRecommendApps");
							// parsed only to consume the nested array
							parserRecommendApps(jp);
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (JsonMappingException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		}
		return res;
	}

	// Parses the "recoapps" array of recognized apps.
	public static List<Recoapp> parserRecoApps(JsonParser jp) {
		// Works like parserDL but reads the nested dl and recommendapps arrays through their own
		// parsers, which leave the parser on the nested END_ARRAY so the next field is read
		// normally.
		List<Recoapp> res = new ArrayList<Recoapp>();
		Recoapp recoapp = new Recoapp();
		try {
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				Log.i("appicon", "parserResultData getCurrentToken string = "
						+ jp.getCurrentToken().asString());
				if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
					Log.i("appicon", "parserRecoApps JsonToken.START_OBJECT");
					recoapp = new Recoapp();
				} else if (jp.getCurrentToken() == JsonToken.END_OBJECT) {
					Log.i("appicon", "parserRecoApps JsonToken.END_OBJECT");
					res.add(recoapp);
				} else {
					String namefield = jp.getCurrentName();
					jp.nextToken();

					Log.i("appicon", "parserRecoApps namefield = " + namefield);
					if (namefield != null) {
						if (namefield.equals("detail_url")) {
							recoapp.detail_url = jp.getText();
						} else if (namefield.equals("name")) {
							recoapp.name = jp.getText();
						}
						else if (namefield.equals("rom_version")) {
							recoapp.rom_version = jp.getText();

						} else if (namefield.equals("update")) {
							recoapp.update = jp.getText();
						} else if (namefield.equals("version")) {
							recoapp.version = jp.getText();
						} else if (namefield.equals("size")) {
							recoapp.size = jp.getText();
						} else if (namefield.equals("icon")) {
							recoapp.icon = jp.getText();
						} else if (namefield.equals("dl")) {
							recoapp.dl = parserDL(jp);
						} else if (namefield.equals("intro")) {
							recoapp.intro = jp.getText();
						} else if (namefield.equals("id")) {
							recoapp.id = jp.getText();
						} 
						else if(namefield.equals("category")) {
							recoapp.category = jp.getText();
						}
						
						else if (namefield.equals("recommendapps")) {
							recoapp.recommendapps = parserRecommendApps(jp);
						}

					}
					// The loop advances before testing, so a boundary token reached here while
					// reading a value would be stepped over; handling END_OBJECT and START_OBJECT
					// in place keeps that record from being lost.
					if(jp.getCurrentToken() == JsonToken.END_OBJECT){
						res.add(recoapp);
					}
					else{
						if(jp.getCurrentToken() == JsonToken.START_OBJECT){
							Log.i("appicon", "parserRecoApps JsonToken.START_OBJECT");
							recoapp = new Recoapp();
						}
					}
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (JsonMappingException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		}
		return res;
	}

	/**
	 * Expects a single top-level object; each pass reads a field name, advances to its value and
	 * keeps retCode and the recoapps array, and the loop ends when the input runs out. Fields
	 * missing from the input leave the defaults of a new ResultData.
	 */
	public static ResultData parserResultData(String content) {
		ResultData rd = new ResultData();
		JsonFactory f = new JsonFactory();
		JsonParser jp;
		try {
			jp = f.createJsonParser(content);
			// skip the opening START_OBJECT
			jp.nextToken();

			while (jp.nextToken() != null) {
				final String fieldname = jp.getCurrentName();
				jp.nextToken();
				Log.i("appicon", "parserResultData namefield = " + fieldname);
				if ("retCode".equals(fieldname)) {
					rd.retCode = jp.getIntValue();
				} else if ("recoapps".equals(fieldname)) {
					rd.recoapps = parserRecoApps(jp);
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rd;
	}

	/**
	 * Entered on the START_OBJECT of the apis value and returns on its END_OBJECT, mapping each
	 * hyphenated key such as getmatches-uri to the matching underscore field; unknown keys are
	 * skipped. An empty object returns an Apis with every field null.
	 */
	public static Apis parserApis(JsonParser jp) {
		Apis apis = new Apis();
		try {
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				if (jp.getCurrentToken() == JsonToken.END_OBJECT) {
					Log.i("appicon", "parserRecoApps JsonToken.END_OBJECT");
					break;
				} else {
					String namefield = jp.getCurrentName();
					jp.nextToken();

					Log.i("appicon", "parserApis namefield = " + namefield);
					if (namefield != null) {
						if (namefield.equals("getmatches-uri")) {
							apis.getmatches_uri = jp.getText();
						} else if (namefield.equals("expire-uri")) {
							apis.expire_uri = jp.getText();
						} else if (namefield.equals("keepalive-uri")) {
							apis.keepalive_uri = jp.getText();

						} else if (namefield.equals("appdetail-uri")) {
							apis.appdetail_uri = jp.getText();
						} else if (namefield.equals("hot-uri")) {
							apis.hot_uri = jp.getText();
						} else if (namefield.equals("test-uri")) {
							apis.test_uri = jp.getText();
						}
					}
					if (jp.getCurrentToken() == JsonToken.END_OBJECT) {
						break;
					}

				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (JsonMappingException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.v(TAG, "e " + e.getMessage());
		}
		return apis;
	}

	/**
	 * Same walk as parserResultData(String) for an auth response: retCode and expire are read as
	 * ints, tick as a double, comment as text, and the apis object goes to parserApis.
	 */
	public static OauthModel parserOauthData(String content) {
		OauthModel rd = new OauthModel();
		JsonFactory f = new JsonFactory();
		JsonParser jp;
		try {
			jp = f.createJsonParser(content);
			// skip the opening START_OBJECT
			jp.nextToken();

			while (jp.nextToken() != null) {
				final String fieldname = jp.getCurrentName();
				jp.nextToken();
				if ("retCode".equals(fieldname)) {
					rd.retCode = jp.getIntValue();
				} else if ("expire".equals(fieldname)) {
					rd.expire = jp.getIntValue();
				} else if ("tick".equals(fieldname)) {
					rd.tick = jp.getDoubleValue();
				} else if ("comment".equals(fieldname)) {
					rd.comment = jp.getText();
				} else if ("apis".equals(fieldname)) {
					rd.apis = parserApis(jp);

				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rd;
	}


	/**
	 * Reads a whole asset into memory and decodes it as UTF-8; any exception is printed and null
	 * is returned.
	 */
	public static String getFromAssets(Context context, String fileName) {
		String result = null;
		try {
			InputStream in = context.getResources().getAssets()
					.open(fileName);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null unless at least one START_OBJECT is read, so callers must check for it. Each
	 * pass ends with an extra nextToken that steps over the following field name, so the next pass
	 * lands on a value whose current name is still that field: for {"retCode":0,"recoapps":[...]}
	 * the passes see START_OBJECT, then 0 under retCode, then START_ARRAY under recoapps.
	 */
	public static ResultData parserResultData(File file) {
		ResultData rd = null;
		JsonFactory f = new JsonFactory();
		JsonParser jp;
		try {
			jp = f.createJsonParser(file);
			JsonToken token;
			while ((token = jp.nextToken()) != null) {
				String fieldname = jp.getCurrentName();
				if (token == JsonToken.START_OBJECT) {
					if (rd == null) {
						rd = new ResultData();
					}
				} else if ("retCode".equals(fieldname)) {
					rd.retCode = jp.getIntValue();
				} else if ("recoapps".equals(fieldname)) {
					rd.recoapps = parserRecoApps(jp);
				}
				jp.nextToken();
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rd;
	}
}
