package com.evvirex.mdg.webapp;

import com.evvirex.mdg.dc.messages.DataCollectorResponse;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes DataCollectorResponse objects to JSON with a Jackson ObjectMapper. Whenever a
 * response reports itself empty, it returns a string precomputed in the constructor instead, so
 * the empty case costs no serialization.
 */
public class DataCollectorResponseMessageSerializer {
	private static Logger LOG = LoggerFactory.getLogger(DataCollectorResponseMessageSerializer.class);
	private ObjectMapper mapper;
	private String emptyResponseCachedString;
	
	public DataCollectorResponseMessageSerializer() throws IOException {
		mapper = new ObjectMapper();
		// If serializing the empty response fails, the constructor throws IOException.
		emptyResponseCachedString = mapper.writeValueAsString(new DataCollectorResponse());
	}
	
	public String toString(DataCollectorResponse response) throws Exception {
		if (response.isEmpty()){
			return emptyResponseCachedString;
		} else {
			return mapper.writeValueAsString(response);
		}
	}

}
