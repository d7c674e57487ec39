package com.beltenor.base.services.lantransfer;

interface IgrsBaseExporterLanService {
	List<IgrsLanInfo> getFriendsList();
}
