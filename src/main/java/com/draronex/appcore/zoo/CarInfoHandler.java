/*
 * Reads a mode and a request string from an incoming binary message and hands them to a background
 * task that queries model information from the cloud service. The task retries while that query
 * returns null. For modes 0 and 1 it reshapes the returned JSON into one flat record per entry in
 * model_list and picks a status code. It then writes a frame holding that code and the text into
 * the shared outputChannel and sends it through responder. Other modes get a null body and no
 * response is sent from here.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import androidx.activity.b_2;

import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.result.StateResult;
import com.draronex.dcloud.service.CloudServices;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.RetryableTask;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆信息 data
 */
public final class CarInfoHandler extends ZooProcessor
{
	@Override
	public final void handle(ByteUtils.ByteReader reader)
	{
		// The cloud service state on the shared message is created only when missing, so an
		// existing one is kept.
		if(message.cloudServiceState == null)
		{
			message.cloudServiceState = new ZooMessage.CloudServiceState();
		}
		ModelInfoTask task = new ModelInfoTask();
		// The mode is read before the body string, which fixes the order the fields must have in
		// the payload. The work goes to executor so handle returns without waiting on the network.
		task.mode = reader.readUInt16();
		task.body = reader.readString("UTF-8");
		executor.submit(task);
	}

	/**
	 * Runnable holding one request. execute performs a single query, and shouldRetry asks for
	 * another attempt only when that query produced null, so a server error reply that still
	 * parses is not retried.
	 */
	public final class ModelInfoTask extends RetryableTask implements Runnable
	{
		public int mode;
		public String body;

		@Override
		public final void onStart()
		{

		}

		@Override
		public final Object execute()
		{
			return CloudServices.getInstance().getMiscSvc().queryModelInfo(body);
		}

		@Override
		public final boolean shouldRetry(Object result)
		{
			return result == null;
		}

		@Override
		public final void onError()
		{

		}

		@Override
		public final void run()
		{
			if(mode == 0 || mode == 1)
			{
				// A null state means every attempt returned null; the text then comes from the
				// last recorded exception when there is one.
				StateResult state = (StateResult)executeWithRetry();
				String carInfo;
				int code;
				if(state == null)
				{
					if(lastException != null)
						carInfo = lastException.getMessage();
					else
						carInfo = "request server failed.";
					code = 65532;
					b_2.C(outputChannel, code);
					// 60000 is the status placed in the frame for this case; the earlier value is
					// only passed to b_2.C.
					code = 60000;
				}
				else
				{
					code = state.code;
					// A server code of 20000 counts as success and is sent as 0; any other nonzero
					// code sends status 1 with the server's msg as text.
					if(code == 20000)
						code = 0;
					carInfo =(String)state.data;
					if(code == 0)
					{
						// Both values are shared by every output record built below, and stay
						// empty strings when not found.
						String modelCode = "";
						String engineCode = "";
						try
						{
							// If parsing throws, code stays 0 and the raw data string is sent
							// unchanged.
							JSONObject epcJson = new JSONObject((String)state.data);
							JSONArray modelOriginalEpcList = epcJson.optJSONArray("model_original_epc_list");
							if (modelOriginalEpcList != null && modelOriginalEpcList.length() > 0)
							{
								// 两个属性都找到后即停止，计数跨所有条目累计
								int count = 0;
								for (int i = 0; i < modelOriginalEpcList.length(); i++)
								{
									JSONObject temp = modelOriginalEpcList.getJSONObject(i);
									JSONArray carAttributes = temp.optJSONArray("carAttributes");
									if (carAttributes == null)
										continue;
									for (int j = 0; j < carAttributes.length(); j++)
									{
										JSONObject attr = carAttributes.getJSONObject(j);
										if (attr.optString("col_name").equals("Model Code"))
										{
											modelCode = attr.optString("col_value");
											count++;
										}
										else if (attr.optString("col_name").equals("Engine Code"))
										{
											engineCode = attr.optString("col_value");
											count++;
										}
										if (count >= 2)
											break;
									}
									if (count >= 2)
										break;
								}
							}
							JSONArray modelArray = epcJson.optJSONArray("model_list");
							JSONArray outputArray = new JSONArray();
							// Each model_list entry becomes one record, while full_vin, epc_cn and
							// build_date come from the top level and repeat in every record. With
							// no model_list the text becomes "[]" with status 0.
							if (modelArray != null && modelArray.length() > 0)
							{
								for (int i = 0; i < modelArray.length(); i++)
								{
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("full_vin", epcJson.optString("full_vin"));
									jsonObject.put("brand", modelArray.getJSONObject(i).optString("brand"));
									jsonObject.put("epc", modelArray.getJSONObject(i).optString("epc"));
									jsonObject.put("epc_cn", epcJson.optString("epc_cn"));
									jsonObject.put("engine_no", modelArray.getJSONObject(i).optString("engine_no"));
									jsonObject.put("model_detail", modelArray.getJSONObject(i).optString("model_detail"));
									jsonObject.put("model_year", modelArray.getJSONObject(i).optString("model_year"));
									jsonObject.put("build_date", epcJson.optString("build_date"));
									jsonObject.put("cc", modelArray.getJSONObject(i).optString("cc"));
									jsonObject.put("gonggao_no", modelArray.getJSONObject(i).optString("gonggao_no"));
									jsonObject.put("transmission_detail_en", modelArray.getJSONObject(i).optString("transmission_detail_en"));
									jsonObject.put("transmission_detail", modelArray.getJSONObject(i).optString("transmission_detail"));
									jsonObject.put("Model_Code", modelCode);
									jsonObject.put("Engine_Code", engineCode);
									outputArray.put(jsonObject);
								}
							}
							carInfo = outputArray.toString();
							code = 0;
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						carInfo = state.msg;
						code = 1;
					}
					b_2.C(outputChannel, 65530);
				}
				// Null or empty text is sent as an empty string.
				String text = TextUtils.isEmpty(carInfo) ? "" : carInfo;
				byte[] textBytes = null;
				try
				{
					textBytes = text.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e)
				{
					// UTF-8 总是受支持
				}
				// 响应格式: 2字节状态码 + 字符串 + 0 + 字符串 + 0
				byte[] frame = new byte[b_2.d(textBytes == null ? 0 : textBytes.length, 1, 2, 2)];
				// The status is written high byte first, keeping only its low 16 bits; e.g. 60000
				// (0xEA60) gives 0xEA then 0x60.
				frame[0] = (byte)((0xff00 & code) >> 8);
				frame[1] = (byte)(code & 0xff);
				if(textBytes == null)
				{
					frame[2] = 0;
					frame[3] = 0;
				}
				else
				{
					// The same UTF-8 bytes are copied twice, each copy followed by a zero byte;
					// e.g. text "ab" gives the two code bytes, then 'a','b',0,'a','b',0.
					System.arraycopy(textBytes, 0, frame, 2, textBytes.length);
					int offset = textBytes.length + 2;
					frame[offset] = 0;
					offset++;
					System.arraycopy(textBytes, 0, frame, offset, textBytes.length);
					frame[offset + textBytes.length] = 0;
				}
				outputChannel.setBody(frame);
				((com.draronex.appcore.diagnosis.ZooHandler) responder).sendResponse(outputChannel);
			}
			else
			{
				// Modes other than 0 and 1 skip the query.
				outputChannel.setBody(null);
				b_2.C(outputChannel, 65532);
			}
		}
	}
}
