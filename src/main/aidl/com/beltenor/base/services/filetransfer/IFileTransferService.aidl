package com.beltenor.base.services.filetransfer;

interface IFileTransferService {
}
