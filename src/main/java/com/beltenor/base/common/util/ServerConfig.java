package com.beltenor.base.common.util;

import com.beltenor.base.acitvities.MainActivity;
import com.beltenor.base.util.ParserServerConfig;

public class ServerConfig {

	public void init(MainActivity mainActivity) {

		// The settings are parsed by ParserServerConfig, the parser the service uses at start.
		new ParserServerConfig(mainActivity).initLoadServerCon();

	}

}
